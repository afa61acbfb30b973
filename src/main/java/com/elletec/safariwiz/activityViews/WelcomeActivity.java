/*
 * Shows an onboarding pager of three slides, with a row of bullet indicators and Back/Next
 * buttons, and then opens DriverMapActivity. The page-change listener keeps currentViewPosition in
 * step with swipes, redraws the dots and relabels the buttons: Skip on the first slide, Finish on
 * the last. onClick uses that position either to move the pager one step or, at either end, to
 * start the map screen and finish this one.
 */
package com.elletec.safariwiz.activityViews;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.elletec.safariwiz.R;
import com.elletec.safariwiz.components.OnBoardSliderView;
import com.elletec.safariwiz.models.OnBoardSliderAdapter;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener {

    //Container holding the indicator dots
    private LinearLayout indicatorContainer;
    //Slides for the welcome screen
    private List<OnBoardSliderView> sliderViews= new ArrayList<>();
    /**
     * Index of the visible slide; it changes only in onPageSelected, and onClick reads it to
     * choose between paging and leaving.
     */
    private int currentViewPosition = 0;
    private Button nextBtn, backBtn;
    private ViewPager sliderPager;
    private static final String TAG = "Safariwiz";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        //Add all the desired sliders for the on Boarding ViewPager and add it to the adapter
        sliderViews.add(new OnBoardSliderView(R.drawable.drivers_share_info, getResources().getString(R.string.alert_splash_frag_text)));
        sliderViews.add(new OnBoardSliderView(R.drawable.road_help, getResources().getString(R.string.help_splash_frag_text)));
        sliderViews.add(new OnBoardSliderView(R.drawable.directions_splash, getResources().getString(R.string.directions_splash_frag_text)));

        sliderPager = (ViewPager) findViewById(R.id.welcome_screen_view_pager);
        indicatorContainer = (LinearLayout) findViewById(R.id.indicator_container);
        // The dots are drawn before the adapter is set, with slide 0 highlighted, because the
        // pager starts on that slide.
        addDotIndicator(0);
        OnBoardSliderAdapter onBoardSliderAdapter = new OnBoardSliderAdapter(this, sliderViews);
        sliderPager.setAdapter(onBoardSliderAdapter);
        sliderPager.addOnPageChangeListener(pageChangeListener);

        backBtn = (Button) findViewById(R.id.welcome_screen_back_btn);
        backBtn.setOnClickListener(this);

        nextBtn = (Button) findViewById(R.id.welcome_screen_next_btn);
        nextBtn.setOnClickListener(this);
    }

    //Define a listener for when the page of the view changes
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int i) {
            // With three slides, i = 2 equals size - 1, so the buttons read Back and Finish; i = 1
            // falls into the middle case and shows Back and Next.
            currentViewPosition = i;
            //set dots
            addDotIndicator(currentViewPosition);
            //Change back and finish button
            if(i==0){
                backBtn.setText(getResources().getString(R.string.skip));
                nextBtn.setText(getResources().getString(R.string.next));
            }else if(i==sliderViews.size() -1){
                backBtn.setText(getResources().getString(R.string.back));
                nextBtn.setText(getResources().getString(R.string.finish));
            } else{
                backBtn.setText(getResources().getString(R.string.back));
                nextBtn.setText(getResources().getString(R.string.next));

            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    /**
     * Generates an indicator dot to indicate one of the selected onBoarding views
     * @param ind (index for the currently selected onBoarding view)
     */
    private void addDotIndicator(int ind){
        //create a textView
        TextView[] dotColors = new TextView[sliderViews.size()];
        //Remove all views in the container
        indicatorContainer.removeAllViews();
        // Every dot starts in the accent colour, and only the selected one is recoloured after the
        // loop; clearing the container first leaves exactly one dot per slide.
        for (int i = 0; i < dotColors.length; i++){
            dotColors[i] = new TextView(this);
            dotColors[i].setText(Html.fromHtml("&#8226;")); //HTML code for bullet point
            dotColors[i].setTextSize(35);
            dotColors[i].setTextColor(getResources().getColor(R.color.colorAccent));
            //Add the newly generated view to the indicator container container
            indicatorContainer.addView(dotColors[i]);
        }
        //After creating all the textViews, set the current to active
        if(dotColors.length > 0){
            // The length check skips highlighting when there are no slides; ind must lie in
            // 0..size-1, or the array access throws.
            dotColors[ind].setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    @Override
    public void onClick(View view) {
        // Both buttons share this intent, so skipping on slide 0 and finishing on the last slide
        // lead to the same map screen.
        Intent mapIntent = new Intent(this, DriverMapActivity.class);
        switch (view.getId()){
            case R.id.welcome_screen_back_btn:
                // On slide 0 this button reads Skip, so it leaves the screen instead of paging
                // back.
                if(currentViewPosition != 0){
                    sliderPager.setCurrentItem(currentViewPosition - 1);
                }else {
                    startActivity(mapIntent);
                    // These enter and exit animations replace the default transition into the map
                    // screen.
                    overridePendingTransition(R.anim.frombottom_transition, R.anim.totop_transition);
                    finish();
                }
                break;
            case R.id.welcome_screen_next_btn:
                // Only on the last slide, where the button reads Finish, does Next leave the
                // screen instead of advancing.
                if(currentViewPosition != sliderViews.size() -1){
                    sliderPager.setCurrentItem(currentViewPosition + 1);
                }else {
                    startActivity(mapIntent);
                    overridePendingTransition(R.anim.frombottom_transition, R.anim.totop_transition);
                    finish();
                }
                break;
            default:
                Timber.tag(TAG).i("onClick: No action declared");
        }
    }
}
