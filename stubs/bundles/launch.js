// Placeholder bundle of the launch page, served by the bundle server replacement.
