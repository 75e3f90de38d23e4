/*
 * Pages through a fixed row of cover screens in a ViewPager2 whose adapter builds a new
 * CoverFragment for each position and gives it that index. The Next button steps one page on until
 * the last, then joins the back key in leaveCover, which stores the flag and swaps this screen for
 * the home one.
 */
package com.evmelio.photo.surgery;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.evmelio.photo.surgery.util.PrefsStore;

/**
 * First-run cover: the seven CoverFragment pages. Leaving them marks the cover as seen
 * (view_intro, read by IntroActivity) and opens MainActivity.
 */
public class CoverActivity extends AppCompatActivity {

    static final int PAGE_COUNT = 7;

    private ViewPager2 pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cover);
        pager = findViewById(R.id.cover_pager);
        pager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                CoverFragment fragment = new CoverFragment();
                fragment.setCoverIndex(position);
                return fragment;
            }

            @Override
            public int getItemCount() {
                return PAGE_COUNT;
            }
        });
        Button next = findViewById(R.id.cover_btn_next);
        next.setOnClickListener(v -> {
            int page = pager.getCurrentItem();
            // PAGE_COUNT - 1 is the last index: with 7 pages, Next on page 6 leaves instead of
            // moving on.
            if (page < PAGE_COUNT - 1) {
                pager.setCurrentItem(page + 1);
            } else {
                leaveCover();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back leaves from any page rather than going back a page.
        leaveCover();
    }

    private void leaveCover() {
        new PrefsStore(getApplicationContext()).putBoolean("view_intro", true);
        startActivity(new Intent(this, MainActivity.class));
        // Closing the cover keeps back on MainActivity from returning here.
        finish();
    }
}
