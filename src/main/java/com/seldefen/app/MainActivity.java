package com.seldefen.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The updater picks the bundle directory before the bridge reads its stored server base path.
    SeldeFenUpdaterPlugin.prepareBeforeBridgeLoad(this);
    registerPlugin(SeldeFenUpdaterPlugin.class);
    // The stub bridge is built in super.onCreate from the plugins registered so far, so
    // registration must come first.
    super.onCreate(savedInstanceState);
  }
}
