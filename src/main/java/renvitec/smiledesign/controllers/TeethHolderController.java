package renvitec.smiledesign.controllers;

public class TeethHolderController {
}
