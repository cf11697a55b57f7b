/*
 * Same setup as the default-font text view, but the color comes from the
 * statistic_number_of_text_color resource; both are applied after super(), so they override
 * typeface and color set in XML.
 */
package aleksandar.mydiary.Helpers;

import aleksandar.mydiary.R;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class FontWhiteTextView extends AppCompatTextView
{

	public FontWhiteTextView(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);

		setTypeface(Typeface.createFromAsset(context.getAssets(), "appDefault.otf"));
		setTextColor(context.getResources().getColor(R.color.statistic_number_of_text_color));
	}
}
