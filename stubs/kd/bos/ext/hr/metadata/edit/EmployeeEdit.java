// Stand-in for the HR extension's employee field editor: a reference field on hrpi_employee.
package kd.bos.ext.hr.metadata.edit;

import kd.bos.form.field.BasedataEdit;

public class EmployeeEdit extends BasedataEdit {
}
