package renvitec.smiledesign.controls;

public class ToothStruct {
}
