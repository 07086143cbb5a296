package com.solralix.lingzhuanbao.fragment;

import android.os.Bundle;

/**
 * Callback for passing a named message and its content from a fragment.
 */
public interface OnFragmentInteractionListener {
    /**
     * @param msgName the message's name
     * @param bundle  the message's content
     */
    void onFragmentInteraction(String msgName, Bundle bundle);
}
