package renvitec.smiledesign.controls;

public class TeethHolder {
}
