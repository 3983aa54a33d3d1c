/*
 * Hosts one fragment at a time in the window's content area, starting with Book, and hands
 * fragments the blog_link string in a bundle.
 */
package com.norvedor.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class Home extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadFragment(new Book());
    }

    public Bundle getMyData() {
        Bundle data = new Bundle();
        data.putString("blogLink", getString(R.string.blog_link));
        return data;
    }

    public void loadFragment(Fragment fragment) {
        // The commit takes effect on a later main-looper pass, not at once.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}
