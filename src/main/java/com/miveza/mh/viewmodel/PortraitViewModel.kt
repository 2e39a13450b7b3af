package com.miveza.mh.viewmodel

import androidx.lifecycle.ViewModel

/** The portrait screens' model. */
class PortraitViewModel : ViewModel()
