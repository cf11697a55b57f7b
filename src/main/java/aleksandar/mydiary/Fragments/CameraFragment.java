/*
 * Declares an empty support-library fragment with no views or behavior.
 */
package aleksandar.mydiary.Fragments;

import android.support.v4.app.Fragment;

public class CameraFragment extends Fragment {
}
