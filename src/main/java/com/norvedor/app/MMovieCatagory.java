/*
 * A fragment whose only behaviour is inflating the mmovie_catagory layout.
 */
package com.norvedor.app;

import androidx.fragment.app.Fragment;

public class MMovieCatagory extends Fragment {

    public MMovieCatagory() {
        super(R.layout.mmovie_catagory);
    }
}
