package com.elletec.safariwiz.models;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.elletec.safariwiz.R;
import com.elletec.safariwiz.components.OnBoardSliderView;

import java.util.List;

//this helps display slider onboarding frags one by one
public class OnBoardSliderAdapter extends PagerAdapter
{
    private Context ctx;
    private List<OnBoardSliderView> sliderViews; //to store slider content
    private Animation txtAnim;
    private Animation imgAnim;

    public OnBoardSliderAdapter(Context ctx, List<OnBoardSliderView> sliderViews)
    {
        this.ctx = ctx;
        this.sliderViews = sliderViews;

        // Animations are loaded once and reused by every call to instantiateItem rather than
        // loaded per page.
        this.imgAnim = AnimationUtils.loadAnimation(this.ctx,R.anim.scale_anim);
        this.txtAnim = AnimationUtils.loadAnimation(this.ctx,R.anim.slow_frombottom_transition);
    }

    @Override
    public int getCount() {
        // An empty list gives a pager with no pages.
        return this.sliderViews.size(); //length of the slider
    }

    //instantiate each frag
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position)
    {
        LayoutInflater inflater = (LayoutInflater) this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.onboard_slider_layout,container,false);

        //components for each frag
        ImageView image = view.findViewById(R.id.splash_frag_img);
        TextView text = view.findViewById(R.id.splash_frag_text);

        //set the current image and text with the current index--- position
        image.setImageResource(this.sliderViews.get(position).getSliderImg());
        text.setText(this.sliderViews.get(position).getSliderText());

        // Only the first page animates, because ViewPager builds neighbouring pages offscreen
        // before they are swiped to. Both animations are shared, single instances.
        if(position==0)
        {
            image.startAnimation(this.imgAnim);
            text.startAnimation(this.txtAnim);
        }

        // The page must be added to the container before returning, or ViewPager has nothing to
        // show at this position.
        container.addView(view);
        return view;
    }

    //handle removal of content
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object)
    {
        // The key object is the page's own view, so it can be removed directly.
        container.removeView((View)object);
    }

    //a page's key object is its own view
    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return (view == object);
    }
}
