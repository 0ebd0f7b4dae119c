package renvitec.smiledesign.controllers;

public class RotateAndScaleController {
}
