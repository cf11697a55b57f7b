/*
 * Holds app-wide shared state in a lazily created singleton: the main activity, lists of drawable
 * resource ids for stickers, emotions, backgrounds and cards, and a stack of open activities.
 * getInstance() must run before addActivity, removeActivity or clearActivities, since those work
 * on the singleton's list rather than on the receiver. listRaw fills one of the id lists by
 * scanning the generated drawable resources.
 */
package aleksandar.mydiary.Helpers;

import aleksandar.mydiary.MainActivity;
import aleksandar.mydiary.R;

import android.app.Activity;
import android.content.Context;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class Constants
{
	private static Constants ourInstance;
	public MainActivity mainActivity;
	public ArrayList<Integer> stickers;
	public ArrayList<Integer> emotions;
	public ArrayList<Integer> backgrounds;
	public ArrayList<Integer> cards;
	public ArrayList<Integer> uids;
	private List<Activity> activities;
	public ArrayList<String> names;
	public int appBackground;
	public static String IMAGE_MODE;
	public int   buttonsColor = Integer.MIN_VALUE;

	public static Constants getInstance()
	{
		if(ourInstance == null)
		{
			ourInstance = new Constants();
			ourInstance.activities = new ArrayList<>();
		}
		return ourInstance;
	}

	public void setMainActivity(MainActivity mainActivity)
	{
		this.mainActivity = mainActivity;
	}

	public void addActivity(Activity activity)
	{
		// Duplicates are ignored, so an activity registered twice holds only one entry and is
		// finished and removed once.
		if(!ourInstance.activities.contains(activity))
		{
			ourInstance.activities.add(activity);
		}
	}

	public void removeActivity()
	{
		// Works as a stack: the most recently added activity is finished and popped, and an empty
		// list leaves nothing to do.
		if(ourInstance.activities.size() > 0)
		{
			if(ourInstance.activities.get(ourInstance.activities.size() - 1) != null)
			{
				ourInstance.activities.get(ourInstance.activities.size() - 1).finish();
			}
			ourInstance.activities.remove(ourInstance.activities.size() - 1);
		}
	}

	public void clearActivities()
	{
		for(Activity activity : ourInstance.activities)
		{
			if(activity != null)
			{
				activity.finish();
			}
		}
		// Every non-null entry is finished first, and then the whole list is emptied.
		ourInstance.activities.clear();
	}

	/**
	 * Used to get all the drawables starting with certain string (ex. card0, card2...)
	 *
	 * @param prefix             -- string begins with...
	 * @param context            -- context used to resolve the drawable ids
	 * @param arrayListDrawables -- cleared and filled with the matching drawable ids (may be null)
	 */
	public void listRaw(String prefix, Context context, ArrayList<Integer> arrayListDrawables)
	{
		Field[] drawables = R.drawable.class.getFields();
		if(arrayListDrawables != null)
		{
			arrayListDrawables.clear();
		}
		if(names != null)
		{
			names.clear();
		}

		// names always ends up as a new list holding only this call's matches; the clear above
		// also empties any list a caller kept from an earlier call.
		names = new ArrayList<>();
		for(Field f : drawables)
		{
			// A name matches only when the prefix is followed directly by a digit: with prefix
			// card, card0 and card12 match, while card and cards do not.
			if(f.getName().startsWith(prefix) && f.getName().length() > prefix.length() && Character.isDigit(f.getName().charAt(prefix.length())))
			{
				int  id        = context.getResources().getIdentifier(f.getName(), "drawable", context.getPackageName());
				names.add(f.getName());
				if(arrayListDrawables != null)
				{
					arrayListDrawables.add(id);
				}
			}
		}
	}

}
