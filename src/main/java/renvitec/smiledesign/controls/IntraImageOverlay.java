package renvitec.smiledesign.controls;

public class IntraImageOverlay {
}
