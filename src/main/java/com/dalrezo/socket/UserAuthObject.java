/*
 * Carries the account number a client registers with; toString prints it.
 */
package com.dalrezo.socket;

public class UserAuthObject {
	
	private String empNo;
	
	public String getEmpNo() {
		return empNo;
	}
	public void setEmpNo(String empNo) {
		this.empNo = empNo;
	}
	
	@Override
	public String toString() {
		return "UserAuthObject [empNo=" + empNo + "]";
	}
}
