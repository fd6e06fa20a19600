// Stand-in for the platform's number format settings of an export.
package kd.bos.entity;

public class NumberFormatProvider {
}
