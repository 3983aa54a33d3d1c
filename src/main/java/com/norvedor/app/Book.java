/*
 * Shows a grid of book entries read from a blog feed, fetched over the network or, when offline,
 * read from a copy cached in shared preferences under the feed link. onCreateView reads links and
 * ad identifiers from the host Home activity's bundle, wires the two chips, the pull-to-refresh
 * and the grid, then calls refresh. refresh either starts DownloadTask, whose onPostExecute parses
 * with processJSON and caches the raw text, or parses the cached text directly. processJSON fills
 * posts, and each new MyAdapter copies posts into filteredPosts, which both the grid and its click
 * handler read. The chips open a password dialog that, on a match, asks Home to load a category
 * fragment.
 */
package com.norvedor.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.chip.Chip;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Book extends Fragment implements View.OnClickListener {
    private SwipeRefreshLayout mSwipeLayout;

    final int FONT_NONE = 0;
    /**
     * Read back from the "font_main" preference in onCreateView, falling back to FONT_NONE when
     * nothing is stored.
     */
    int currentFont = FONT_NONE;

    private View view;
    Home homeActivity;
    GridView lv;
    /**
     * posts is replaced wholesale on every parse, while filteredPosts is the copy taken by the
     * newest MyAdapter, and grid positions index into filteredPosts.
     */
    List<PostItem> posts;
    List<PostItem> filteredPosts;
    MyAdapter adapter;
    String blogLink;
    /**
     * Set by refresh and read by getView to decide whether thumbnails are fetched from the
     * network.
     */
    boolean online = false;
    /**
     * Hidden while a download runs and shown again once it finishes.
     */
    LinearLayout linear;
    String zmovie_link;
    String ngatmapyay_link;
    String linnmal_link;
    String nativead;
    String banner;
    String inter;


    @SuppressLint("WrongViewCast")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_book, container, false);
        // The cast requires this fragment to be hosted by Home, whose getMyData supplies the links
        // and ad identifiers below.
        homeActivity = (Home) getActivity();
        Bundle data = homeActivity.getMyData();
        blogLink = data.getString("blogLink");
        zmovie_link = data.getString("zmovie_link");
        ngatmapyay_link = data.getString("ngatmapyay_link");
        linnmal_link = data.getString("linnmal_link");
        nativead = data.getString("nativead");
        banner = data.getString("banner");
        inter = data.getString("inter");
        Chip chip1 = view.findViewById(R.id.chip1);
        // One typeface is loaded from assets and shared by both chip labels.
        Typeface chipFont = Typeface.createFromAsset(getActivity().getAssets(), "font/mm3.ttf");
        SpannableString sText1 = new SpannableString("\u1019\u103c\u1014\u103a\u1019\u102c\u1000\u102c\u1038");
        // The span runs from 0 to the full length, so the whole fixed label is drawn in the asset
        // font.
        sText1.setSpan(new TypefaceSpan(chipFont), 0, sText1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        chip1.setText(sText1);
        chip1.setOnClickListener(this);
        Chip chip2 = view.findViewById(R.id.chip2);
        SpannableString sText2 = new SpannableString("\u1014\u102d\u102f\u1004\u103a\u1004\u1036\u1001\u103c\u102c\u1038\u1000\u102c\u1038");
        sText2.setSpan(new TypefaceSpan(chipFont), 0, sText2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        chip2.setText(sText2);
        chip2.setOnClickListener(this);
        linear = view.findViewById(R.id.l1);
        mSwipeLayout = view.findViewById(R.id.swipeRefreshLayout);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Connectivity is checked here so that, when offline, the spinner stops at once
                // and the current list stays as it is, instead of being reloaded from the cache.
                if (isOnline()) {
                    refresh();
                } else {
                    mSwipeLayout.setRefreshing(false);
                    Toast.makeText(getContext(), "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
        mSwipeLayout.setColorSchemeResources(R.color.refresh_progress_1,
                R.color.refresh_progress_2, R.color.refresh_progress_3);
        lv = view.findViewById(R.id.lv);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The index i matches filteredPosts because the adapter's getItem and getView read
                // the same list.
                PostItem selectedItem = filteredPosts.get(i);
                Intent intent = new Intent(getActivity(), BookViewer.class);
                Bundle data = new Bundle();
                data.putString("title", selectedItem.title);
                data.putString("desc", selectedItem.desc);
                data.putString("thumb", selectedItem.thumbnailUrl);
                // The ad identifiers received from Home are passed on to BookViewer along with the
                // chosen item.
                data.putString("banner", banner);
                data.putString("inter", inter);
                data.putString("nativead", nativead);
                intent.putExtras(data);
                startActivity(intent);
            }
        });
        SharedPreferences sp = getActivity().getSharedPreferences("MyData", Context.MODE_PRIVATE);
        currentFont = sp.getInt("font_main", FONT_NONE);
        refresh();
        return view;

    }

    @Override
    public void onClick(View v) {
        // Each chip opens the password dialog for a different category fragment, and any other id
        // is ignored.
        switch (v.getId()) {
            case R.id.chip1:
                dialog(new MMovieCatagory());
                break;
            case R.id.chip2:
                dialog(new NMovieCatagory());
                break;
            default:
                break;
        }
    }

    private void refresh() {
        if (isOnline()) {
            // The flag is set before the download starts, so rows drawn afterwards already know
            // whether they may load images.
            online = true;
            new DownloadTask().execute(blogLink);
        } else {
            online = false;
            Toast.makeText(getContext(), "No internet connection", Toast.LENGTH_SHORT).show();
            // Offline: fall back to the last cached feed
            try {
                // getFromPrefs returns "" when nothing is cached; the JSONException from parsing
                // it is caught inside processJSON, so the grid is simply left empty.
                processJSON(getFromPrefs(blogLink));
                adapter = new MyAdapter();
                lv.setAdapter(adapter);
            } catch (Exception e) {
                Toast.makeText(getContext(), e.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The cached value is stored under blogLink itself as its key and holds the raw feed text.
     */
    public String getFromPrefs(String url) {
        SharedPreferences sp = getActivity().getSharedPreferences("MyData", Context.MODE_PRIVATE);
        return sp.getString(blogLink, "");
    }

    public void saveToPrefs(String data) {
        SharedPreferences sp = getActivity().getSharedPreferences("MyData", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(blogLink, data);
        // commit writes synchronously on the calling thread, which is the main thread when called
        // from onPostExecute.
        ed.commit();
    }

    protected boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting already counts as online.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Expects feed.entry[] where each entry has title.$t and content.$t, and uses only entries
     * whose title is exactly "Books"; each such body holds a "divisions" array of {title, image,
     * desc}. For example, one Books entry holding three divisions yields three PostItems, and a
     * second Books entry appends its own after them. A JSONException stops parsing where it occurs
     * and keeps the items added so far.
     */
    public void processJSON(String data) {
        // The list is reset first, so a failed parse leaves it empty rather than showing stale
        // items.
        posts = new ArrayList<PostItem>();
        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONObject feedObject = jsonObject.getJSONObject("feed");
            JSONArray entryArray = feedObject.getJSONArray("entry");
            for (int i = 0; i < entryArray.length(); i++) {
                JSONObject postObject = entryArray.getJSONObject(i);
                JSONObject titleObject = postObject.getJSONObject("title");
                if (titleObject.getString("$t").equals("Books")) {
                    JSONObject contentObject = postObject.getJSONObject("content");
                    String content = contentObject.getString("$t");
                    Spanned unescaped = Html.fromHtml(content);
                    // The post body is JSON wrapped in HTML, so Html.fromHtml turns entities such
                    // as &quot; back into characters before this second parse.
                    JSONObject contentJson = new JSONObject(unescaped.toString());
                    JSONArray divisions = contentJson.getJSONArray("divisions");
                    for (int k = 0; k < divisions.length(); k++) {
                        PostItem post = new PostItem();
                        post.title = divisions.getJSONObject(k).getString("title");
                        post.thumbnailUrl = divisions.getJSONObject(k).getString("image");
                        post.desc = divisions.getJSONObject(k).getString("desc");
                        posts.add(post);
                    }
                }
            }
        } catch (JSONException e) {
        }
        // A new adapter is needed because MyAdapter copies posts only when it is built.
        adapter = new MyAdapter();
        lv.setAdapter(adapter);
    }

    /**
     * The given fragment is loaded only after the entered text equals the fixed string; otherwise
     * the field is cleared, the error text is shown and the dialog stays open.
     */
    public void dialog(final Fragment fragment) {
        final Dialog dialog1 = new Dialog(getContext());
        // requestFeature has to come before setContentView, or Android throws.
        dialog1.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog1.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog1.setContentView(R.layout.password_dialog);
        dialog1.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Button enter = dialog1.findViewById(R.id.button);
        enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText pass = dialog1.findViewById(R.id.editText);
                String passW = pass.getText().toString();
                TextView incorrectPass = dialog1.findViewById(R.id.textView);
                if (passW.equals("ကကကကက")) {
                    homeActivity.loadFragment(fragment);
                    dialog1.dismiss();
                } else {
                    pass.getText().clear();
                    incorrectPass.setVisibility(View.VISIBLE);
                }
            }
        });
        dialog1.show();
    }

    /**
     * Takes a snapshot of posts when constructed, so later parses appear only after a new adapter
     * is set.
     */
    class MyAdapter extends BaseAdapter {
        public MyAdapter() {
            filteredPosts = new ArrayList<>();
            filteredPosts.addAll(posts);
        }

        @Override
        public int getCount() {
            return filteredPosts.size();
        }

        @Override
        public Object getItem(int i) {
            return filteredPosts.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every item gets id 0.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled row view is reused as is, and a fresh one is inflated only when none is
            // passed in.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_layout_book, null);
            }
            TextView tvTitle = view.findViewById(R.id.tvItemText);
            TextView tvDesc = view.findViewById(R.id.body);
            ImageView iv = view.findViewById(R.id.ivItemImage);
            // An image is requested only when the URL is non-empty and the last refresh found a
            // network; for example, offline rows built from the cache all show the logo.
            if (filteredPosts.get(i).thumbnailUrl.length() > 0 && online) {
                // The URL is unescaped through fromHtml because it comes from HTML content and may
                // contain entities such as &amp;.
                Picasso.with(getActivity()).load(Html.fromHtml(filteredPosts.get(i).thumbnailUrl).toString()).into(iv);
            } else {
                iv.setImageResource(R.drawable.logo);
            }
            tvTitle.setText(filteredPosts.get(i).title);
            // Shows at most the first 100 characters and always appends " ...", so "Short" becomes
            // "Short ..." and a 250-character text is cut to 100 characters plus " ...".
            tvDesc.setText(filteredPosts.get(i).desc.substring(0, Math.min(filteredPosts.get(i).desc.length(), 100)) + " ...");
            return view;
        }
    }

    /**
     * Fetches the feed text in the background, then parses, caches and rebinds it on the main
     * thread.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            // The spinner is turned on here because pull-to-refresh is not the only caller;
            // onCreateView also triggers a download.
            mSwipeLayout.setRefreshing(true);
            linear.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... strings) {
            // Runs off the main thread and fetches the single URL passed to execute, which is
            // blogLink.
            return JSONDownloader.download(strings[0]);
        }

        @Override
        public void onPostExecute(String result) {
            // The fragment may have been detached while the download ran, and calls such as
            // getActivity in saveToPrefs depend on it still being attached.
            if (!isAdded()) {
                return;
            }
            // The result is parsed before it is saved, and saved only when it gave books, so a
            // failed download keeps the last good feed.
            processJSON(result);
            // The result is saved only when it gave at least one book, so a download that parses
            // to nothing does not replace the cached feed.
            if (!posts.isEmpty()) {
                saveToPrefs(result);
            }
            mSwipeLayout.setRefreshing(false);
            // The adapter is rebuilt once more from the posts list that was just parsed.
            adapter = new MyAdapter();
            lv.setAdapter(adapter);
            linear.setVisibility(View.VISIBLE);
        }
    }

}
