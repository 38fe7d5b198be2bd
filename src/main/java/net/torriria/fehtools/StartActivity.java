/*
 * Acts as the launch screen that starts or stops FrontViewService and shows app status around it.
 * Starting goes through startApp, which on Android M and later needs overlay permission and may
 * detour through the system settings screen before onActivityResult calls startTool; both the
 * start and stop paths end by finishing this activity. A rewarded video ad is loaded on demand,
 * and its reward callback updates the end time kept by PremiumFunctionManager, which
 * updatePromotionOffTimer formats with formatter_premium_timer. Consent results from the consent
 * SDK decide, through PersonalizedAdManager, whether ad requests are personalized, and the
 * installed version is compared with one fetched from a server.
 */
package net.torriria.fehtools;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.jakewharton.threetenabp.AndroidThreeTen;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public class StartActivity
		extends AppCompatActivity
		implements RewardedVideoAdListener {
	/**
	 * Matched in onActivityResult to recognise the return from the overlay-permission settings
	 * screen; it only has to differ from other request codes this activity uses.
	 */
	public static final int OVERLAY_PERMISSION_REQ_CODE = 1234;  // any value.

	/**
	 * Assigned in onConsentInfoUpdated before load() is called, because the form's
	 * onConsentFormLoaded listener shows the form through this field.
	 */
	private ConsentForm consentForm;
	/**
	 * Created in onCreate with this activity as its listener, so the rewarded-ad callbacks at the
	 * end of this class receive its events.
	 */
	private RewardedVideoAd mAd;

	/**
	 * Built in onCreate from the format_datetime_premium_timer resource and null before that, so
	 * updatePromotionOffTimer and onRewarded must not run earlier.
	 */
	private DateTimeFormatter formatter_premium_timer;

	@Override
	protected void attachBaseContext(Context base) {
		// 設定（Preference）より言語を取得してContextをWrapする
		ConfigManager cm = new ConfigManager(base);
		String lang = cm.getLanguage();
		// Runs before onCreate, so every string and layout loaded later, including those in
		// onCreate, uses the language returned by ConfigManager.
		super.attachBaseContext(SelectLocaleContextWrapper.wrap(base, lang));
	}

	private void initAdmob() {
		// AdMob initialize
		MobileAds.initialize(this.getApplicationContext(), getString(R.string.admob_app_id));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialises the ThreeTen backport before formatter_premium_timer and any LocalDateTime
		// use further down.
		AndroidThreeTen.init(this);
		setContentView(R.layout.start_activity);

		// Admob 初期化
		initAdmob();

		// formatter
		formatter_premium_timer = DateTimeFormatter.ofPattern(getString(R.string.format_datetime_premium_timer));

		// イベントリスナを設定
        // リワード広告準備
        mAd = MobileAds.getRewardedVideoAdInstance(this);
        mAd.setRewardedVideoAdListener(this);
		MobileAds.setAppVolume(0.5f);

		final Button btnStart = (Button) findViewById(R.id.btnStartTool);
		btnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    startApp();
			}
		});

		final Button btnEnd = (Button) findViewById(R.id.btnEndTool);
		btnEnd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    endApp();
			}
		});

		final TextView txtPrivacyPolicy = (TextView) findViewById(R.id.txtPrivacyPolicy);
		txtPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPrivacyPolicy();
			}
		});

		// ストアページへ飛ぶボタンを有効に
		final Button btnGoToStore = (Button) findViewById(R.id.btnGoToStore);
		btnGoToStore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showStorePage();
			}
		});

		// 報酬プロモーションへ
		final Button btnGoToRewardPromotion = (Button) findViewById(R.id.btnGoToRewardPromotion);
		btnGoToRewardPromotion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A ready ad is shown at once; otherwise a load starts and the button is disabled
				// as LOADING until onRewardedVideoAdLoaded or onRewardedVideoAdFailedToLoad sets a
				// new state.
				if (mAd.isLoaded()) {
					mAd.show();
				} else {
					loadRewardedVideoAd();
					updateRewardPromotionBtnState(REWARD_PROMOTION_LOAD_STATE.LOADING);
					Toast.makeText(getApplicationContext(), getString(R.string.msg_reward_movie_load_start), Toast.LENGTH_SHORT).show();
				}
			}
		});

		// 設定画面へ
		final Button btnGoToPreference = (Button) findViewById(R.id.btnGoToPreference);
		btnGoToPreference.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPreference();
			}
		});

        // 広告ステータスをチェック
		checkFirstPromotion();
		// Also called from onResume and onRewarded; it relies on formatter_premium_timer, which is
		// set earlier in this method.
		updatePromotionOffTimer();

        // バージョン情報画面を設定
		showVersionInfo();

		// GDPR の同意状況を取得
		ConsentInformation consentInformation = ConsentInformation.getInstance(this);
		String[] publisherIds = {"pub-0000000000000000"};
		// The answer arrives asynchronously in exactly one of the two listener methods below.
		consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
			@Override
			public void onConsentInfoUpdated(ConsentStatus consentStatus) {
				// User's consent status successfully updated.
				PersonalizedAdManager adManager = new PersonalizedAdManager(getApplicationContext());

				// EEA 圏内または不明の場合は同意状況に従う
				if (ConsentInformation.getInstance(getApplicationContext()).isRequestLocationInEeaOrUnknown()) {
					// Inside the EEA or when the location is unknown, an explicit PERSONALIZED or
					// NON_PERSONALIZED status is applied directly; any other status first falls
					// back to non-personalized ads, then builds and loads the consent form, which
					// shows itself once loaded. Outside the EEA ads are personalized.
					switch (consentStatus) {
						case PERSONALIZED:
							adManager.updatePersonalized();
							break;
						case NON_PERSONALIZED:
							adManager.updateNonPersonalized();
							break;
						default:
							adManager.updateNonPersonalized();

							// フォームの作成
							consentForm = makeConsentForm(StartActivity.this);
							// フォームの読み込み
							if (consentForm != null) {
								consentForm.load();
							} else {
								adManager.updateNonPersonalized();
							}
							break;
					}
				} else {
					adManager.updatePersonalized();
				}
			}

			@Override
			public void onFailedToUpdateConsentInfo(String errorDescription) {
				// 取得失敗時は非パーソナライズ広告とする
				PersonalizedAdManager adManager = new PersonalizedAdManager(getApplicationContext());
				adManager.updateNonPersonalized();
			}
		});
	}

	/**
	 * Builds a consent form pointing at the privacy-policy page and offering both personalized and
	 * non-personalized ads. Returns null if the URL cannot be built or the builder throws, and the
	 * builder case also records non-personalized ads. Every listener outcome except a personalized
	 * choice ends in non-personalized ads.
	 */
	private ConsentForm makeConsentForm(Context context) {
		URL privacyUrl;
		try {
			privacyUrl = new URL("http://www.toolmaker.example/android/feh-tools/privacy-policy-eea/");
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}

		ConsentForm form = null;
		try {
			form = new ConsentForm.Builder(context, privacyUrl)
					.withListener(new ConsentFormListener() {
						@Override
						public void onConsentFormLoaded() {
							// Consent form loaded successfully.
							try {
								// Shows the form through the consentForm field, not the local
								// form, so it depends on the caller assigning the result before
								// loading completes; any exception while showing falls back to
								// non-personalized ads.
								consentForm.show();
							} catch (Exception e) {
								PersonalizedAdManager adManager = new PersonalizedAdManager(getApplicationContext());
								adManager.updateNonPersonalized();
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
							PersonalizedAdManager adManager = new PersonalizedAdManager(getApplicationContext());

							// Only PERSONALIZED leads to personalized ads; every other closing
							// status goes to non-personalized, and userPrefersAdFree is not read.
							switch (consentStatus) {
								case PERSONALIZED: {
									adManager.updatePersonalized();
									break;
								}
								default:
									adManager.updateNonPersonalized();
									break;
							}
						}

						@Override
						public void onConsentFormError(String errorDescription) {
							// Consent form error.
							PersonalizedAdManager adManager = new PersonalizedAdManager(getApplicationContext());
							adManager.updateNonPersonalized();
						}
					})
					.withPersonalizedAdsOption()
					.withNonPersonalizedAdsOption()
					.build();
		} catch (Exception e) {
			PersonalizedAdManager adManager = new PersonalizedAdManager(getApplicationContext());
			adManager.updateNonPersonalized();
		}

		return form;
	}

    @Override
    protected void onResume() {
        super.onResume();
        // The ad follows the activity lifecycle: resume, pause and destroy are each passed on to
        // it with this activity.
        mAd.resume(this);
        // Refreshed on every resume so the label shows what PremiumFunctionManager holds after
        // returning from other screens or the ad.
        updatePromotionOffTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        mAd.pause(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAd.destroy(this);
    }

	/**
	 * Drives updateRewardPromotionBtnState: NONE before any load and after a close, reward or
	 * failure, LOADING while a request is pending, COMPLETE once an ad is ready to show.
	 */
	public enum REWARD_PROMOTION_LOAD_STATE {
    	NONE, LOADING, COMPLETE
	}

    // 報酬プロモーションのボタンステータスを更新
	private void updateRewardPromotionBtnState(REWARD_PROMOTION_LOAD_STATE state) {
		final Button btnGoToRewardPromotion = (Button) findViewById(R.id.btnGoToRewardPromotion);
		// LOADING is the only state that disables the button, so repeated taps cannot start
		// another load; NONE and COMPLETE re-enable it with different labels.
		switch (state) {
			case NONE: {
				btnGoToRewardPromotion.setText(getString(R.string.txt_btn_off_promotion));
				btnGoToRewardPromotion.setEnabled(true);
				break;
			}
			case LOADING: {
				btnGoToRewardPromotion.setText(getString(R.string.txt_btn_off_promotion_loading));
				btnGoToRewardPromotion.setEnabled(false);
				break;
			}
			case COMPLETE: {
				btnGoToRewardPromotion.setText(getString(R.string.txt_btn_off_promotion_loaded));
				btnGoToRewardPromotion.setEnabled(true);
				break;
			}
			default: {
				btnGoToRewardPromotion.setText(getString(R.string.txt_btn_off_promotion));
				btnGoToRewardPromotion.setEnabled(true);
				break;
			}
		}
	}

	private void checkFirstPromotion() {
		DbHelper mDbHelper = new DbHelper(this);
		SQLiteDatabase db = null;
		try {
			// DB を開いてテーブルの作成・更新を行わせる
		    db = mDbHelper.getWritableDatabase();
		} finally {
        	// Closed in finally so the handle is released even if later code is added; if opening
        	// throws, db is still null, hence the check.
        	if(db != null) db.close();
		}
	}

	private void updatePromotionOffTimer() {
		PremiumFunctionManager pfm = new PremiumFunctionManager(this);
		final TextView txtPromotionOffTimer = (TextView) findViewById(R.id.txtPromotionOffTimer);
		String timer = "";
		String validDatetime;
		validDatetime = pfm.getValidPremiumDatetime();

		// A null or empty stored value means no end time and shows the none text; otherwise the
		// string must be in the ISO local date-time form, such as yyyy-MM-ddTHH:mm:ss, that
		// LocalDateTime.parse accepts, and it is reformatted with the resource pattern before
		// going into the label template.
		if (validDatetime != null && !validDatetime.isEmpty()) {
			LocalDateTime validLdt = LocalDateTime.parse(validDatetime);
			String formattedDatetime = validLdt.format(formatter_premium_timer);
			timer = String.format(getString(R.string.txt_promotion_invisible_time_format), formattedDatetime);

		} else {
			timer = getString(R.string.txt_promotion_invisible_time_none);

		}

		txtPromotionOffTimer.setText(timer);
	}

	private void showVersionInfo() {
		VersionChecker versionChecker = new VersionChecker(this);
		TextView txtInstalledVersion = (TextView) findViewById(R.id.txtInstalledVersion);
		final String installedVersionName = versionChecker.getInstalledVersionName();
		String installedVersion = String.format(getString(R.string.txt_version_installed_format), versionChecker.getInstalledVersionName());
		txtInstalledVersion.setText(installedVersion);

		TextView txtLatestVersion = (TextView) findViewById(R.id.txtLatestVersion);
		// Until the request answers, the latest-version line shows the request placeholder and the
		// update notice stays hidden.
		String latestVersion = String.format(getString(R.string.txt_version_latest_format), getString(R.string.txt_version_latest_request));
		txtLatestVersion.setText(latestVersion);

		TextView txtNeedUpdate = (TextView) findViewById(R.id.txtNeedUpdate);
		txtNeedUpdate.setVisibility(View.INVISIBLE);

		URL url = null;
		try {
			// The query carries the same package id as the store link built in showStorePage.
			url = new URL("http://www.toolmaker.example/api/getVersion.php?app_id=" + getString(R.string.url_market));
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return;
		}

		GetLatestVersionTask task = new GetLatestVersionTask();
		task.setOnCallBack(new GetLatestVersionTask.CallBackTask(){

			@Override
			public void CallBack(String result) {
				super.CallBack(result);
				String latestVersionName = null;

				// A body that is not JSON or lacks a version key throws and is caught here,
				// leaving the placeholder text and hidden notice set above.
				try {
					JSONObject obj = new JSONObject(result);
					latestVersionName = obj.getString("version");

					if (latestVersionName != null && !latestVersionName.isEmpty()) {
						TextView txtLatestVersion = (TextView) findViewById(R.id.txtLatestVersion);
						String latestVersion = String.format(getString(R.string.txt_version_latest_format), latestVersionName);
						txtLatestVersion.setText(latestVersion);

						// アップデートを促す
						if (!installedVersionName.equals(latestVersionName)) {
							TextView txtNeedUpdate = (TextView) findViewById(R.id.txtNeedUpdate);
							txtNeedUpdate.setVisibility(View.VISIBLE);
						} else {
							TextView txtNeedUpdate = (TextView) findViewById(R.id.txtNeedUpdate);
							txtNeedUpdate.setVisibility(View.INVISIBLE);
						}
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		task.execute(url);
	}

	/**
	 * The market URI opens the store page for the package id in url_market; when no activity can
	 * handle it, the exception is only printed and nothing visible happens.
	 */
	public void showStorePage() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + getString(R.string.url_market)));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void showPrivacyPolicy() {
		Intent intent = new Intent(getApplication(), PrivacyPolicyActivity.class);
		startActivity(intent);
	}

	private void showPreference() {
		// 設定画面
		Intent intent = new Intent(getApplication(), ConfigActivity.class);
		startActivity(intent);
	}

	/**
	 * If the service is already running, only a toast is shown. Below Android M overlays need no
	 * runtime grant, so the tool starts at once; from M on, canDrawOverlays chooses between
	 * starting now and opening this package's overlay settings screen, whose return is handled in
	 * onActivityResult.
	 */
	private void startApp() {
		if (isServiceWorking()) {
			Toast.makeText(getApplicationContext(), R.string.msg_tool_running_already, Toast.LENGTH_SHORT).show();

		} else {
			// 1. アプリ起動しているかをチェック
			//      アプリ起動してたらトースト出してそのまま終わる

			// to check what version is on device.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				// pre of Marshmallow.
				/** ツール画面の起動 */
				this.startTool();

			} else {
				// Marshmallow later.

				// 2. already has overlay permission ?
				if (Settings.canDrawOverlays(this)) {
					// already has permission.

		    		/** ツール画面の起動 */
					this.startTool();
				} else {
					// no has permission.

					// request user to give permission.
					Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:"+ getPackageName()));
					startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
				}
			}
		}
	}

	/** ツール画面の起動 */
	private void startTool() {
		// 実行準備を整えさせる。（サービスの起動）
		Intent svc = new Intent(this, FrontViewService.class);
		// The service is started before the activity finishes, so it keeps running after this
		// screen closes.
		startService(svc);

		// アクティビティ終わる
		finishActivity();
	}

	/**
	 * Stops FrontViewService only when isServiceWorking finds it running, and finishes the
	 * activity in both branches.
	 */
	private void endApp() {
    	// サービスが立ちあがってたら終了させる
    	// データは保持
		if (isServiceWorking()) {
			// サービス停止してからアクティビティも終了

			// サービスを終了
			Intent svc = new Intent(this, FrontViewService.class);
			stopService(svc);

			// アクティビティ終わる
			finishActivity();
		} else {
			// サービス起動していなければアクティビティ終わるだけ
			finishActivity();
		}
	}

	/**
	 * finishAndRemoveTask, available from Lollipop, also removes the task from the recent-apps
	 * list; older versions can only finish the activity.
	 */
	private void finishActivity() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				finishAndRemoveTask();
			} else {
				finish();
			}
	}

	private boolean isServiceWorking(){
    	boolean result = false;
        ActivityManager am = (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        // Integer.MAX_VALUE asks for every running service so no limit cuts the list short; the
        // loop stops at the first entry whose class name equals FrontViewService's.
        List<ActivityManager.RunningServiceInfo> rsiList = am.getRunningServices(Integer.MAX_VALUE);

        for(ActivityManager.RunningServiceInfo rsi : rsiList) {
            if(FrontViewService.class.getName().equals(rsi.service.getClassName())) {
                result = true;
                break;
            }
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is not consulted; the permission is checked again directly, because the user
        // can leave the settings screen with or without granting it.
        if(requestCode == OVERLAY_PERMISSION_REQ_CODE){

            // to check what version is on device.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // pre of Marshmallow.
    			this.startTool();

            } else {
                // Marshmallow later.
                if(Settings.canDrawOverlays(this)) {
                    // OK , will be permited.

					// ユーザーの了承が取れたので追従のサービスができるようになった
        			this.startTool();

                } else {
                    // NG , denied.

                    // Acknowledgment of insufficient rights.
                    Toast.makeText(getApplicationContext(), R.string.msg_need_permission_overlay, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Applies the same test as startApp: true below Android M, otherwise the result of
     * canDrawOverlays.
     */
    public Boolean checkOverlayPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // pre of Marshmallow.
			return true;
        }

        if (Settings.canDrawOverlays(this)) {
            // has permissions.
			return true;
		}

        // no permissions.

		return false;
    }

    public void requestOverlayPermission() {
	}

    // AdMob - Reward Ad ----------------------------------------------------------------------------------------------------
    private void loadRewardedVideoAd() {
	    // Skips the request when an ad is already loaded; the AdRequest comes from
	    // PersonalizedAdManager so it follows the consent outcome recorded earlier, and the result
	    // arrives in onRewardedVideoAdLoaded or onRewardedVideoAdFailedToLoad.
	    if (!mAd.isLoaded()) {
			PersonalizedAdManager adManager = new PersonalizedAdManager(this);
			AdRequest adRequest = adManager.makeAdRequest();

			mAd.loadAd(getString(R.string.reward_ad_unit_id), adRequest);
		}
    }

	@Override
	public void onRewarded(RewardItem reward) {
    	// 広告視聴権が付与されたので、次回表示されるまでの時間を保存
		PremiumFunctionManager pfm = new PremiumFunctionManager(this);
		// Saves the new end time first, so the label refresh and the toast below both read the
		// updated value.
		pfm.updatePremiumDatetime();

		// 表示を更新する
		updatePromotionOffTimer();
		updateRewardPromotionBtnState(REWARD_PROMOTION_LOAD_STATE.NONE);

		// 広告を見てもらった感じを演出する
		String message = getString(R.string.txt_promotion_invisible_title);
		String validDatetime = pfm.getValidPremiumDatetime();

		// 日付をフォーマッティングして結合する
		LocalDateTime validLdt = LocalDateTime.parse(validDatetime);
		String formattedDatetime = validLdt.format(formatter_premium_timer);
		message = message + String.format(getString(R.string.txt_promotion_invisible_time_format), formattedDatetime);

		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onRewardedVideoAdLeftApplication() {
	}

	@Override
	public void onRewardedVideoAdClosed() {
		// Closing the ad, with or without a reward, puts the button back to its initial enabled
		// label.
		updateRewardPromotionBtnState(REWARD_PROMOTION_LOAD_STATE.NONE);
	}

	@Override
	public void onRewardedVideoAdFailedToLoad(int errorCode) {
		// The numeric error code is turned into a string for the failure message template; the
		// button is then reset so the user can try loading again.
		String msg = String.format(getString(R.string.msg_reward_movie_load_failed), Integer.toString(errorCode));
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();

		// ボタンを初期状態に戻す
		updateRewardPromotionBtnState(REWARD_PROMOTION_LOAD_STATE.NONE);

	}

	@Override
	public void onRewardedVideoAdLoaded() {
		Toast.makeText(getApplicationContext(), getString(R.string.msg_reward_movie_load_complete), Toast.LENGTH_LONG).show();

		// 読み込み完了状態とする
		updateRewardPromotionBtnState(REWARD_PROMOTION_LOAD_STATE.COMPLETE);
	}

	@Override
	public void onRewardedVideoAdOpened() {
	}

	@Override
	public void onRewardedVideoStarted() {
	}
	// End AdMob - Reward Ad ----------------------------------------------------------------------------------------------------

}
