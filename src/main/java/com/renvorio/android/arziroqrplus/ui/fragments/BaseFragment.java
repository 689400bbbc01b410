package com.renvorio.android.arziroqrplus.ui.fragments;

import androidx.fragment.app.Fragment;

/**
 * The screens that the main activity swaps in.
 */
public abstract class BaseFragment extends Fragment {
}
