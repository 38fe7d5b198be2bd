/*
 * Shows the privacy policy screen and records whether ads should be personalized, based on consent
 * information. On creation it asks ConsentInformation for an update. Outside the EEA it calls
 * updatePersonalized, on failure it calls updateNonPersonalized, and for EEA or unknown locations
 * it reveals a button that builds and loads a consent form. The form's listener shows the form
 * once it has loaded and maps the closed status to PersonalizedAdManager. Any error, show failure
 * or build failure falls back to non-personalized ads. The consentForm field links the click
 * handler, which assigns it, to the load callback, which shows it.
 */
package net.torriria.fehtools;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;

public class PrivacyPolicyActivity extends AppCompatActivity {
    private ConsentForm consentForm;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The language from ConfigManager is wrapped into the base context here, before onCreate
        // inflates the layout.
        String language = new ConfigManager(newBase).getLanguage();
        super.attachBaseContext(SelectLocaleContextWrapper.wrap(newBase, language));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        // [戻るボタン]
        // 処理：Activityを終了し、戻る。
        Button btnBack = (Button)findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //
        // GDPR.
        // [プライバシーポリシー処理のみ]ボタン
        //
        // EEA外の場合は、非表示のままとする。
        findViewById(R.id.btnForGDPR).setVisibility(View.GONE);

        //
        // GDPR対応。
        //
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {"pub-0000000000000000"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                ConsentInformation ci = ConsentInformation.getInstance(getApplicationContext());
                // An unknown location is treated like the EEA, so the user still gets the form
                // instead of personalized ads.
                if(ci.isRequestLocationInEeaOrUnknown()){
                    Button btnForGDPR = (Button)findViewById(R.id.btnForGDPR);
                    btnForGDPR.setVisibility(View.VISIBLE);
                    btnForGDPR.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Assigned before load() so that onConsentFormLoaded, which reads this
                            // field, finds the form to show.
                            consentForm = makeConsentForm(PrivacyPolicyActivity.this);
                            if(consentForm != null) {
                                consentForm.load();
                            }
                            else {
                                // ConsentForm生成失敗時
                                PersonalizedAdManager paManager = new PersonalizedAdManager(getApplicationContext());
                                paManager.updateNonPersonalized();
                            }
                        }
                    });
                }
                else
                {
                    //
                    // EEA外の場合は、パーソナライズ広告を使用する。
                    //
                    PersonalizedAdManager paManager = new PersonalizedAdManager(getApplicationContext());
                    paManager.updatePersonalized();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                PersonalizedAdManager paManager = new PersonalizedAdManager(getApplicationContext());
                // A failed update leads to non-personalized ads, the same fallback used for every
                // error path below.
                paManager.updateNonPersonalized();
            }
        });
    }

    /**
     * Consent Form generate.
     */
    private ConsentForm makeConsentForm(final Context context) {
        // Returns a form ready to load, or null when the URL is malformed or the builder throws.
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("http://www.app-maker.example/android/feh-tools/privacy-policy-eea/");
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

        ConsentForm form = null;

        try {
            // Both personalized and non-personalized options are offered to the user, and the
            // listener handles each callback the form can raise.
            form = new ConsentForm.Builder(context, privacyUrl)
                        .withListener(new ConsentFormListener() {
                            @Override
                            public void onConsentFormLoaded() {
                                // Consent form loaded successfully.
                                try {
                                    // Uses the field, not the local form, because this callback
                                    // runs after the click handler has assigned it.
                                    consentForm.show();
                                } catch (Exception e) {
                                    // 表示失敗時は非パーソナライズ広告とする。
                                    PersonalizedAdManager paManager = new PersonalizedAdManager(getApplicationContext());
                                    paManager.updateNonPersonalized();
                                }
                            }

                            @Override
                            public void onConsentFormOpened() {
                                // Consent form was displayed.
                            }

                            @Override
                            public void onConsentFormClosed(
                                    ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                                // Consent form was closed.
                                PersonalizedAdManager paManager = new PersonalizedAdManager(getApplicationContext());
                                // Only an explicit PERSONALIZED choice enables personalized ads;
                                // NON_PERSONALIZED, UNKNOWN and any other status fall through to
                                // non-personalized.
                                switch(consentStatus) {
                                    case PERSONALIZED:
                                        paManager.updatePersonalized();
                                        break;
                                    case NON_PERSONALIZED:
                                    case UNKNOWN:
                                    default:
                                        // UNKNOWNは選択拒否とみなし、安全のため非選択にする。
                                        paManager.updateNonPersonalized();
                                        break;
                                }
                            }

                            @Override
                            public void onConsentFormError(String errorDescription) {
                                // Consent form error.
                                PersonalizedAdManager paManager = new PersonalizedAdManager(getApplicationContext());
                                paManager.updateNonPersonalized();
                            }
                        })
                        .withPersonalizedAdsOption()
                        .withNonPersonalizedAdsOption()
                        .build();
        } catch (Exception e) {
            // 生成失敗時は非パーソナライズ広告とする。
            PersonalizedAdManager paManager = new PersonalizedAdManager(getApplicationContext());
            // form stays null here, so the click handler's null branch also runs after this call.
            paManager.updateNonPersonalized();
        }

        return form;
    }
}
