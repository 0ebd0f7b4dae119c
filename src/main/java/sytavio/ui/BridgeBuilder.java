package sytavio.ui;

/**
 * Declares no members.
 */
public class BridgeBuilder
{
}//class BridgeBuilder
