/*
 * Base for secondary screens: each resume registers the fragment as the activity's top fragment,
 * and keyboard and connection events do nothing unless a subclass overrides them.
 */
package com.tallerex.mobile.fragments;

public abstract class SecondaryFragment extends BaseFragment {

    @Override
    public void onResume() {
        super.onResume();
        getMainActivity().setTopFragment(this);
    }

    @Override
    public boolean isSecondaryFragment(){
        return true;
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean shown) {
        //do nothing
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onReconnected() {

    }

}
