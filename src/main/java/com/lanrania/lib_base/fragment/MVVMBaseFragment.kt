package com.lanrania.lib_base.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import com.lanrania.lib_base.viewmodel.BaseViewModel

/**
 * Creates the page's view binding in onCreateView and its view model once the view exists, then
 * calls initView and initData. binding is valid between onCreateView and onDestroyView.
 */
abstract class MVVMBaseFragment<VM : BaseViewModel, VB : ViewBinding> : Fragment() {
    private var _binding: VB? = null
    /**
     * Reading binding before onCreateView or after onDestroyView throws IllegalStateException
     * instead of returning a stale or null view.
     */
    val binding: VB get() = checkNotNull(_binding) { "binding is only valid while the view exists" }
    protected lateinit var viewModel: VM

    abstract fun createViewModel(): VM
    abstract fun createViewBinding(): VB
    abstract fun initView(rootView: View?)
    abstract fun initData()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = createViewBinding()
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model is created only once the view exists, so initView and initData can use
        // it; reading viewModel earlier throws, as it is lateinit.
        viewModel = createViewModel()
        initView(view)
        initData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so the binding is dropped here so that it does not
        // keep the old views.
        _binding = null
    }
}
