package com.renlenor.muakkad

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Before setContent, so the first frame already draws behind system bars.
        enableEdgeToEdge()
        setContent { MuakkadApp() }
    }
}
