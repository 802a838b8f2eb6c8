package cn.drabevex.queue.ui.store.employee;

import cn.drabevex.queue.ui.employee.Employee;

/**
 * An employee of the current store: the employee record of ui/employee under the name the store
 * screens use.
 */
public class StoreEmployee extends Employee {
}
