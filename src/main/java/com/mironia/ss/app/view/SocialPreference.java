/*
 * A preference whose view makes the links in its social text clickable by giving that text view a
 * link movement method.
 */
package com.mironia.ss.app.view;

import android.content.Context;
import android.preference.Preference;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mironia.ss.app.R;

public class SocialPreference extends Preference {
    
    public SocialPreference(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public SocialPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    
    public SocialPreference(final Context context) {
        super(context);
    }
    
    @Override
    protected View onCreateView(final ViewGroup parent) {
        View view = super.onCreateView(parent);
        // The preference's layout must hold a TextView with id textView_social. Without it,
        // findViewById returns null and the next line throws.
        TextView textView = (TextView) view.findViewById(R.id.textView_social);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }
}
