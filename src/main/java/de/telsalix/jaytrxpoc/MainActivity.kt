package de.telsalix.jaytrxpoc

import android.app.Activity

/** The launcher screen: starts the app and hosts the UI that UiManager builds. */
class MainActivity : Activity()
