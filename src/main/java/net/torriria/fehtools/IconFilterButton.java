/*
 * Image button that reads color, weapon and move type codes from its XML attributes into an Icon
 * and tints itself by that Icon's color. The constructor fills icon, then init picks the two tint
 * colors and starts the button deactivated. activate and deactivate switch the tint and keep
 * isChecked in step with it.
 */
package net.torriria.fehtools;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class IconFilterButton extends ImageButton {

    public int activateColor;
    public int deactivateColor;
    public boolean isChecked = false;
    public Icon icon;

    public IconFilterButton(Context context, AttributeSet attributeSet){
        super(context, attributeSet);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attributeSet,
                R.styleable.IconFilterButton,
                0, 0);

        try{
            // A missing attribute reads as 0, so colorType is never null here and 0 falls to the
            // default tint.
            Integer colortype = a.getInteger(R.styleable.IconFilterButton_color_type, 0);
            Integer weaponType = a.getInteger(R.styleable.IconFilterButton_attr_weapon_type, 0);
            Integer moveType   = a.getInteger(R.styleable.IconFilterButton_attr_move_type, 0);
            icon = new Icon(colortype, weaponType, moveType);

            init();
        }finally {
            // The TypedArray is recycled even if reading or init throws.
            a.recycle();
        }
    }

    private void init(){
        switch(icon.colorType){
            case 1:
                //red
                activateColor   = 0xFFFF0033;
                // The deactivated tints for codes 1 to 4 have an alpha byte of 0x30, so they are
                // mostly transparent, while the default pair is fully opaque.
                deactivateColor = 0x30FF0033;
                break;
            case 2:
                //blue
                activateColor   = 0xFF0033FF;
                deactivateColor = 0x300033FF;
                break;
            case 3:
                //green
                activateColor   = 0xFF33FF00;
                deactivateColor = 0x3000AA00;
                break;
            case 4:
                //white
                activateColor   = 0xFFFFFFFF;
                deactivateColor = 0x30696969;
                break;
            default:
                //black(null)
                activateColor   = 0xFF000000;
                deactivateColor = 0xFF888888;
                break;
        }
        deactivate();
    }

    public void activate(){
        setColorFilter(activateColor);
        isChecked = true;
    }

    public void deactivate(){
        setColorFilter(deactivateColor);
        isChecked = false;
    }
}
