// Script injected into the GUI's script page.
