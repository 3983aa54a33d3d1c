/*
 * A fragment whose only behaviour is inflating the nmovie_catagory layout.
 */
package com.norvedor.app;

import androidx.fragment.app.Fragment;

public class NMovieCatagory extends Fragment {

    public NMovieCatagory() {
        super(R.layout.nmovie_catagory);
    }
}
