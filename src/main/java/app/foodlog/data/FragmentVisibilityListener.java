package app.foodlog.data;

import androidx.fragment.app.Fragment;

public interface FragmentVisibilityListener
{
   /**
    * readOnly tells whether the given fragment, now shown, is read-only.
    */
   public void onFragmentVisibility(Fragment fragment, boolean readOnly);
}
