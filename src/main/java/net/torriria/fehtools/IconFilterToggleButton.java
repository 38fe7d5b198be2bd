/*
 * Toggle button that carries an Icon built from the same styleable attributes as IconFilterButton,
 * each defaulting to 0 when absent. Unlike that class, it sets no tint. The constructor taking
 * only a context leaves icon null.
 */
package net.torriria.fehtools;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class IconFilterToggleButton extends ToggleButton {

    public Icon icon;

    public IconFilterToggleButton(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		TypedArray a = context.getTheme().obtainStyledAttributes(
				attributeSet,
				R.styleable.IconFilterButton,
				0, 0);

		try{
			Integer colortype  = a.getInteger(R.styleable.IconFilterButton_color_type, 0);
			Integer weaponType = a.getInteger(R.styleable.IconFilterButton_attr_weapon_type, 0);
			Integer moveType   = a.getInteger(R.styleable.IconFilterButton_attr_move_type, 0);
			icon = new Icon(colortype, weaponType, moveType);
		}finally {
			a.recycle();
		}
    }

	public IconFilterToggleButton(Context context) {
		super(context);
	}
}
