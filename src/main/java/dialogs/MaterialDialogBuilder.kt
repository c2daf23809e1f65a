package dialogs

typealias MaterialDialogBuilder = com.afollestad.materialdialogs.MaterialDialog

typealias DialogAction = com.afollestad.materialdialogs.DialogAction
