package lish.backend.common;

import java.time.LocalDateTime;
import java.util.Objects;

import lish.model.admin.User;

import org.minimalj.transaction.Transaction;

/**
 * Stores the current time as the last login of the user, leaving the user's other fields as they are
 * in the database.
 */
public class UpdateLastLoginTransaction implements Transaction<Void> {
	private static final long serialVersionUID = 1L;

	private final Object userId;

	public UpdateLastLoginTransaction(User user) {
		// The user must already have an id; a null user throws a NullPointerException here.
		this.userId = Objects.requireNonNull(user.id);
	}

	@Override
	public Void execute() {
		User user = read(User.class, userId);
		// If the user no longer exists nothing is stored and no error is raised.
		if (user != null) {
			user.lastLogin = LocalDateTime.now();
			update(user);
		}
		return null;
	}

}
