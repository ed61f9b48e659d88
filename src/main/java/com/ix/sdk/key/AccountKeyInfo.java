/*
 * Serializable holder of an account's public key and its key tuple, handed around as protected app
 * data; AccountKeyInfoBuilder collects both strings and build() copies them into a new instance,
 * leaving any unset value null.
 */
package com.ix.sdk.key;

import java.io.Serializable;

import keyproxy.KeyProxy;

public class AccountKeyInfo implements KeyProxy.ProtectedAppData, Serializable {

	/**
	 * Despite its name, holds the account public key taken from the builder; getAccountKeyPublic
	 * and getAccountName both return it.
	 */
	private String accountName;
	private String keyTuple;

	protected AccountKeyInfo(AccountKeyInfoBuilder builder) {
		this.accountName = builder.accountKeyPublic;
		this.keyTuple = builder.keyTuple;
	}

	@Override
	public String getAccountKeyPublic() {
		return accountName;
	}

	/** The account key's public key, under the field's name. */
	public String getAccountName() {
		return accountName;
	}

	public String getKeyTuple() {
		return keyTuple;
	}

	public static class AccountKeyInfoBuilder {

		private String accountKeyPublic;
		private String keyTuple;

		public AccountKeyInfoBuilder() {
		}

		public AccountKeyInfo build() {
			return new AccountKeyInfo(this);
		}

		public AccountKeyInfoBuilder setAccountKeyPublic(String key) {
			this.accountKeyPublic = key;
			return this;
		}

		public AccountKeyInfoBuilder setKeyTuple(String tuple) {
			this.keyTuple = tuple;
			return this;
		}
	}
}
