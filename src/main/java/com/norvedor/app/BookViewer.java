/*
 * Shows one book from the launching intent's extras: title and description as text, and a cover
 * Picasso loads from the thumb URL after decoding its HTML entities, or the bundled logo when
 * thumb is empty.
 */
package com.norvedor.app;

import android.os.Bundle;
import android.text.Html;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

public class BookViewer extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_viewer);
        Bundle data = getIntent().getExtras();
        ((TextView) findViewById(R.id.title)).setText(data.getString("title"));
        ((TextView) findViewById(R.id.desc)).setText(data.getString("desc"));
        ImageView iv = findViewById(R.id.thumb);
        String thumb = data.getString("thumb");
        // An empty thumb means the book has no cover.
        if (thumb.length() > 0) {
            Picasso.with(this).load(Html.fromHtml(thumb).toString()).into(iv);
        } else {
            iv.setImageResource(R.drawable.logo);
        }
    }
}
