/*
 * user() builds a new UserModel on each call from the current preference values, with a default
 * for each missing key. Nothing is cached or written back, so a later save is seen only by a later
 * call.
 */
package com.meltavik.model;

import com.meltavik.app.MyApplication;
import com.meltavik.constant.Constant;
import com.meltavik.utils.SPUtils;

/**
 * The user's profile as stored in the preferences.
 */
public class UserModel {
    public int height;
    public float weight;
    public int age;
    public int gender;

    public static UserModel user() {
        UserModel user = new UserModel();
        user.height = (int) SPUtils.get(MyApplication.getContext(), "user_height", Constant.DEFAULT_HEIGHT);
        // A missing user_weight reads as 60.
        user.weight = (float) SPUtils.get(MyApplication.getContext(), "user_weight", 60f);
        user.age = (int) SPUtils.get(MyApplication.getContext(), "user_age", Constant.DEFAULT_AGE);
        // A missing user_sex reads as 0, which the profile screen shows as male.
        user.gender = (int) SPUtils.get(MyApplication.getContext(), "user_sex", 0);
        return user;
    }
}
