package com.calrazo.homedj;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.calrazo.homedjlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class J12ProbeTest {
    @Test
    public void probe() throws Exception {
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).get();
        a.setTheme(R.style.Theme_Blue);
        for (Field f : R.layout.class.getFields()) {
            int id = f.getInt(null);
            try {
                LayoutInflater.from(a).inflate(id, new FrameLayout(a), false);
                System.out.println("J12 OK " + f.getName());
            } catch (Throwable t) {
                Throwable c = t; while (c.getCause() != null) c = c.getCause();
                System.out.println("J12 FAIL " + f.getName() + " " + c);
            }
        }
    }
}
