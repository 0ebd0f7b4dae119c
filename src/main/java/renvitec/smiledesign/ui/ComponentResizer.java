package renvitec.smiledesign.ui;

public class ComponentResizer {
}
