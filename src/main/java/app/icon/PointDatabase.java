package app.icon;

// GAP(manual): the acupoint database, written by the [manual] issue
public class PointDatabase {
}
