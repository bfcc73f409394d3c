package app.garrabex.com.panframedemo;

// The adapter type of MenuActivity's adapter field; the menu builds its cards itself, so nothing more is asked of it.
public class MainItemAdapter {
}
