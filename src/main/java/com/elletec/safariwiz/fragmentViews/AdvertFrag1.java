/*
 * Fragment that inflates the advert layout and keeps references to its image, name, message and
 * button views. The lookups happen in onCreateView, so the four fields stay null until the
 * framework has called it. onCreate and onActivityCreated only pass through to the superclass.
 */
package com.elletec.safariwiz.fragmentViews;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.elletec.safariwiz.R;

public class AdvertFrag1 extends Fragment
{
    private ImageView img;
    private TextView name;
    private TextView msg;
    private Button btn;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them, for
     * example after a configuration change.
     */
    public AdvertFrag1()
    {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.advert_layout,container,false);

        img = view.findViewById(R.id.advertImg);
        name = view.findViewById(R.id.advertName);
        msg = view.findViewById(R.id.advertMsg);
        btn = view.findViewById(R.id.advertBtn);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }
}
