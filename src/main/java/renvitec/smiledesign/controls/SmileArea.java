package renvitec.smiledesign.controls;

public class SmileArea {
}
