/*
 * Text view whose only constructor, the one layout inflation uses, loads the appDefault.otf asset
 * font and takes its text color from the textColorApp resource, overriding any color set in XML.
 */
package aleksandar.mydiary.Helpers;

import aleksandar.mydiary.R;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class FontTextView extends AppCompatTextView
{

	public FontTextView(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);

		setTypeface(Typeface.createFromAsset(context.getAssets(), "appDefault.otf"));
		setTextColor(context.getResources().getColor(R.color.textColorApp));
	}
}
