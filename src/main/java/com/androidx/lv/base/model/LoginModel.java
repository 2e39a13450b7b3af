package com.androidx.lv.base.model;

import androidx.lifecycle.ViewModel;

/** The login screen's model; the splash hands it to the request callbacks it starts. */
public class LoginModel extends ViewModel {
}
