package com.lanrania.lib_base.viewmodel

import androidx.lifecycle.ViewModel

/** Base of the pages' view models; the tab fragments create it through ViewModelProvider. */
open class BaseViewModel : ViewModel()
