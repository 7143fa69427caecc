package com.neo;

/**
 * The launcher: the home screen under the name that keeps its title and has no up arrow.
 */
public class MainActivity extends NavActivity {
}
