package norrevia;
public class NorreVia {
}
