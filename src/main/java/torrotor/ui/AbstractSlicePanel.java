package torrotor.ui;

public abstract class AbstractSlicePanel {
}
