package renvitec.smiledesign.controllers;

public class AlignController {
}
