package com.octo.mbcd.consumer.ui.fragment.diagnostic

import app.datetime.ConfirmDialog

// Dialog listener that keeps the interface's default click behaviour
class EmptyDialogCallback : ConfirmDialog.DialogListener
