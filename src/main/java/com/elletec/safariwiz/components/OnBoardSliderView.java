package com.elletec.safariwiz.components;

//a pojo onboarding array holding object that parametrizes a slider onboarding item...loaded with an image and a text string
public class OnBoardSliderView
{
    /**
     * Drawable resource id that the slider adapter passes to setImageResource, not image data.
     */
    private int sliderImg;
    private String sliderText;

    public OnBoardSliderView(int sliderImg, String sliderText)
    {
        this.sliderImg = sliderImg;
        this.sliderText = sliderText;
    }

    public int getSliderImg() {
        return sliderImg;
    }

    public String getSliderText() {
        return sliderText;
    }
}
