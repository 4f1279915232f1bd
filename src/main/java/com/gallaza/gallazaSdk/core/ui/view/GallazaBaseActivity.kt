package com.gallaza.gallazaSdk.core.ui.view

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import app.photo.CameraSessionViewModel

/**
 *  This class is used as a base activity, which initializes a
 *  ViewModel instance to be used by any classes that inherit from this class.
 */
open class GallazaBaseActivity : AppCompatActivity()
{
    /**
     * Assigned in onCreate, so subclasses can read it only after calling super.onCreate; earlier
     * access throws UninitializedPropertyAccessException.
     */
    lateinit var mainViewModel: CameraSessionViewModel

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // The provider keeps one instance per activity scope, so a recreated activity gets the
        // same ViewModel and its state.
        mainViewModel = ViewModelProviders.of(this).get(CameraSessionViewModel::class.java)
    }
}
