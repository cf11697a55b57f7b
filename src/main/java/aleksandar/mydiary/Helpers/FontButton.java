/*
 * Button whose only constructor, the one layout inflation uses, loads the appDefault.otf font from
 * the app's assets and applies it.
 */
package aleksandar.mydiary.Helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

public class FontButton extends AppCompatButton
{
	public FontButton(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
		setTypeface(Typeface.createFromAsset(context.getAssets(), "appDefault.otf"));
	}
}
