// Placeholder bundle of the login page, served by the bundle server replacement.
