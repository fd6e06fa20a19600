// Stand-in for the platform's vector (icon) control: a clickable key on a view.
package kd.bos.form.control;

public class Vector extends Control {
}
