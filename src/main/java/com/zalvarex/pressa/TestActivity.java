/*
 * Builds a preview screen entirely in code. While it is resumed, it installs its listener on
 * TapService, so detected taps update a counter and flash a dot instead of running actions.
 * onPause removes the listener. A three-way sensitivity row saves the choice to Prefs and reloads
 * the running service right away.
 */
package com.zalvarex.pressa;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** شاشة المعاينة — بتسمع الضغط وتعرض عد الضغطات وشكلها مباشرة. */
public class TestActivity extends Activity {

    private static final int BG = 0xFF000000;
    private static final int CARD = 0xFF111214;
    private static final int ACCENT = 0xFF38BDF8;
    private static final int MUTED = 0xFF9BA3AE;
    private static final int WHITE = 0xFFFFFFFF;

    private Prefs p;
    private final Handler h = new Handler(Looper.getMainLooper());
    private TextView counter, big;
    private View dot;
    private LinearLayout sensBox;
    /**
     * Counts taps since the last onResume, which resets it to zero.
     */
    private int taps = 0;

    // المستمع ده بيستقبل الضغطات من الخدمة الخلفية وهي شغّالة.
    private final TapService.Listener listener = new TapService.Listener() {
        // Changes views without posting to the handler, unlike onFire.
        @Override public void onTap() { taps++; flash(); counter.setText("عدد الضغطات اللي اتسجلت: " + taps); big.setText("اتسجلت ضغطة… كمّل"); }
        // Posted to the main handler before touching views. The dot stays lit 500 ms here against
        // 220 ms for a single tap, so a finished gesture shows longer.
        @Override public void onFire(final int count) {
            h.post(new Runnable() { @Override public void run() {
                big.setText(count == 3 ? "✓ ٣ ضغطات اتسجلوا" : "✓ ضغطتين اتسجلوا");
                dot.setAlpha(1f);
                h.postDelayed(new Runnable() { @Override public void run() { dot.setAlpha(0.35f); } }, 500);
            } });
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        p = new Prefs(this);

        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(BG);
        sv.setFillViewport(true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(18), dp(18), dp(24));

        TextView title = new TextView(this);
        title.setText("جرّب الضغطات");
        title.setTextSize(24);
        title.setTextColor(WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(title);

        TextView sub = new TextView(this);
        sub.setText("دوس مرتين على ظهر التليفون (تحت الكاميرا) وشوف إذا اتسجلت. الاختصارات مش هتشتغل وإنت في الشاشة دي.");
        sub.setTextSize(13);
        sub.setTextColor(MUTED);
        sub.setPadding(0, dp(6), 0, dp(18));
        root.addView(sub);

        // العلامة اللي بتومض لما توصل ضغطة
        dot = new View(this);
        GradientDrawable dg = new GradientDrawable();
        dg.setShape(GradientDrawable.OVAL);
        dg.setColor(ACCENT);
        dot.setBackground(dg);
        dot.setAlpha(0.35f);
        LinearLayout dotc = new LinearLayout(this);
        dotc.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(120), dp(120));
        dotc.addView(dot, dotParams);
        dotc.setPadding(0, dp(10), 0, dp(16));
        root.addView(dotc);

        big = new TextView(this);
        big.setText("مستني الضغطات…");
        big.setTextSize(18);
        big.setTextColor(WHITE);
        big.setGravity(Gravity.CENTER);
        big.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(big);

        counter = new TextView(this);
        counter.setText("عدد الضغطات اللي اتسجلت: 0");
        counter.setTextSize(13);
        counter.setTextColor(MUTED);
        counter.setGravity(Gravity.CENTER);
        counter.setPadding(0, dp(8), 0, dp(18));
        root.addView(counter);

        // صف الحسّاسية
        LinearLayout srow = new LinearLayout(this);
        srow.setOrientation(LinearLayout.VERTICAL);
        srow.setPadding(dp(16), dp(14), dp(16), dp(14));
        GradientDrawable sbg = new GradientDrawable(); sbg.setColor(CARD); sbg.setCornerRadius(dp(20));
        srow.setBackground(sbg);
        TextView s1 = new TextView(this); s1.setText("الحساسية"); s1.setTextSize(12);
        s1.setTextColor(MUTED); s1.setTypeface(Typeface.DEFAULT_BOLD);
        srow.addView(s1);
        sensBox = new LinearLayout(this);
        sensBox.setOrientation(LinearLayout.HORIZONTAL);
        sensBox.setPadding(0, dp(8), 0, dp(4));
        srow.addView(sensBox);
        root.addView(srow);

        Button done = new Button(this);
        done.setText("خلصت");
        done.setAllCaps(false);
        done.setTextColor(0xFF001018);
        GradientDrawable bg = new GradientDrawable(); bg.setColor(ACCENT); bg.setCornerRadius(dp(16));
        done.setBackground(bg);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bp.setMargins(0, dp(18), 0, 0);
        done.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finish(); } });
        root.addView(done, bp);

        sv.addView(root);
        setContentView(sv);
        // Runs after sensBox exists; calling it earlier would dereference a null field.
        buildSens();
    }

    @Override protected void onResume() {
        super.onResume();
        // Installing the listener here makes the service hand every tap and gesture to this
        // screen, so shortcuts do not run while it is shown.
        TapService.listener = listener;
        taps = 0;
        counter.setText("عدد الضغطات اللي اتسجلت: 0");

        // Shows a hint only, because with the service stopped no callbacks arrive.
        if (!TapService.running) {
            big.setText("الخدمة مقفولة — شغّلها من الرئيسية الأول");
        } else {
            big.setText("مستني الضغطات…");
        }
    }

    @Override protected void onPause() {
        // Clearing the listener before leaving hands action execution back to the service.
        TapService.listener = null;
        super.onPause();
    }

    private void flash() {
        dot.setAlpha(1f);
        h.postDelayed(new Runnable() { @Override public void run() { dot.setAlpha(0.35f); } }, 220);
    }

    /**
     * Rebuilds all three options on every click, so the highlight follows the saved value. Indices
     * 0 to 2 are what Prefs stores; a stored value outside that range highlights none.
     */
    private void buildSens() {
        sensBox.removeAllViews();
        String[] ss = {"قليلة", "متوسطة", "عالية"};
        int cur = p.sensitivity();
        for (int i = 0; i < 3; i++) {
            final int idx = i;
            TextView v = new TextView(this); v.setText(ss[i]); v.setTextSize(13);
            v.setGravity(Gravity.CENTER); v.setPadding(dp(10), dp(10), dp(10), dp(10));
            GradientDrawable g = new GradientDrawable(); g.setCornerRadius(dp(14));
            g.setColor(idx == cur ? ACCENT : 0xFF1B1D21); v.setBackground(g);
            v.setTextColor(idx == cur ? 0xFF001018 : 0xFFD7DDE5);
            v.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View vv) {
                p.setSensitivity(idx);
                // Reloads only a live service; a stopped one reads the new value in onCreate on
                // its next start.
                if (TapService.instance != null) TapService.instance.reload();
                buildSens();
            }});
            // Width 0 with weight 1 splits the row into three equal parts.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            lp.setMargins(dp(3), 0, dp(3), 0);
            sensBox.addView(v, lp);
        }
    }

    /**
     * Converts dp to pixels and truncates; for example, 18 dp at density 2.625 gives 47.25, which
     * becomes 47.
     */
    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }
}
