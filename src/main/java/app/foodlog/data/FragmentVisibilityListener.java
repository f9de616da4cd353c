package app.foodlog.data;

import androidx.fragment.app.Fragment;

public interface FragmentVisibilityListener
{
   /**
    * visible carries the new visibility state of the given fragment.
    */
   public void onFragmentVisibility(Fragment fragment, boolean visible);
}
