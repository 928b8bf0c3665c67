/*
 * Builds the audit screen in Jetpack Compose and turns view-model state and user taps into
 * navigation callbacks and photo actions. `Audit` collects `uiState`, owns the camera permission
 * and the launchers for taking or picking photos, and passes plain callbacks to `AuditView`.
 * `AuditView` shows an error dialog, an add-photo dialog, a full-screen gallery or a scaffold
 * whose title is the audit score. `QuestionGroupCell` and `AuditItemRow` are reusable cells. The
 * `@Serializable` `Audit` class carries a venue id and an optional schedule id.
 */
package uk.co.torvibex.genuinedining.presentation.audit

import android.Manifest
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import kotlinx.serialization.Serializable
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import uk.co.torvibex.bootstrap.ui.theme.Margin
import uk.co.torvibex.genuinedining.R
import uk.co.torvibex.genuinedining.data.AppFileProvider
import uk.co.torvibex.genuinedining.data.app.model.Answer
import uk.co.torvibex.genuinedining.data.app.model.CommentType
import uk.co.torvibex.genuinedining.data.app.model.Photo
import uk.co.torvibex.genuinedining.data.app.model.QuestionGroup
import uk.co.torvibex.genuinedining.presentation.audit.AuditViewModel.AuditState
import uk.co.torvibex.genuinedining.presentation.audit.AuditViewModel.AuditUiState
import uk.co.torvibex.genuinedining.presentation.ui.components.Dialog
import uk.co.torvibex.genuinedining.presentation.ui.components.ErrorDialog
import uk.co.torvibex.genuinedining.presentation.ui.components.SecondaryButton
import uk.co.torvibex.genuinedining.presentation.ui.components.TextMarqueeWithFadeEdge
import uk.co.torvibex.genuinedining.presentation.ui.theme.GenuineDiningTheme

/**
 * Stateful entry point. Each navigation callback reads the audit id from the latest `uiState` when
 * it is tapped, so taps while the state is not `Success` do nothing.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun Audit(
    viewModel: AuditViewModel,
    onBackClick: () -> Unit,
    onCommentsClick: (Long, CommentType) -> Unit,
    onQuestionGroupClick: (Long, Long) -> Unit,
    onCompleteClick: (Long) -> Unit,
) {
    // `collectAsState` recomposes this screen on each new `uiState` emission.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // The `TakePicture` result only reports success, so the target URI has to be kept here.
    // `rememberSaveable` keeps it across activity recreation while the camera app is in front.
    var photoUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // On cancel or failure `succeeded` is false, so the temp URI is never handed to the view
    // model.
    val takePhotoLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { succeeded ->
            photoUri?.takeIf { succeeded }?.let { viewModel.onTakePhoto(it) }
        }
    // A cancelled picker yields an empty list, so no call is made. Each picked image is passed
    // separately with `false` as the second argument, while the camera path uses only one
    // argument.
    val pickPhotosLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
            uris.forEach {
                viewModel.onTakePhoto(it, false)
            }
        }
    // Runs after the permission prompt. Denial ends here, and a grant goes straight on to the
    // camera so the user need not tap again.
    val cameraPermission =
        rememberPermissionState(Manifest.permission.CAMERA) { granted ->
            if (!granted) return@rememberPermissionState

            // `photoUri` must be assigned before `launch`, otherwise the result callback would
            // read a stale or null URI.
            AppFileProvider.getTempFileUri(context).let {
                photoUri = it
                takePhotoLauncher.launch(it)
            }
        }
    // Skips the permission prompt when the camera permission is already granted.
    val onTakePhotoClick = {
        if (cameraPermission.status.isGranted) {
            AppFileProvider.getTempFileUri(context).let {
                photoUri = it
                takePhotoLauncher.launch(it)
            }
        } else {
            cameraPermission.launchPermissionRequest()
        }
    }
    // `uiState` is passed with the callbacks below, which close over the same `uiState` value.
    AuditView(
        uiState,
        onBackClick,
        onTakePhotoClick = onTakePhotoClick,
        onChoosePhotoClick = { pickPhotosLauncher.launch("image/jpeg") },
        onDeletePhoto = { viewModel.onDeletePhoto(it) },
        onGoodCommentsClick = {
            (uiState.auditState as? AuditState.Success)?.audit?.let {
                onCommentsClick(it.id, CommentType.GOOD)
            }
        },
        onBadCommentsClick = {
            (uiState.auditState as? AuditState.Success)?.audit?.let {
                onCommentsClick(it.id, CommentType.BAD)
            }
        },
        onQuestionGroupClick = { questionGroupId ->
            (uiState.auditState as? AuditState.Success)?.audit?.let {
                onQuestionGroupClick(it.id, questionGroupId)
            }
        },
        onCompleteClick = {
            (uiState.auditState as? AuditState.Success)?.audit?.let {
                onCompleteClick(it.id)
            }
        },
    )
}

/**
 * Stateless screen body. Its no-op defaults let it be called with only a state. Composition order
 * matters: the error dialog comes first, then the photo dialog, then the gallery, which returns
 * early, then the scaffold.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AuditView(
    state: AuditUiState,
    onBackClick: () -> Unit = {},
    onTakePhotoClick: () -> Unit = {},
    onChoosePhotoClick: () -> Unit = {},
    onDeletePhoto: (Photo) -> Unit = {},
    onGoodCommentsClick: () -> Unit = {},
    onBadCommentsClick: () -> Unit = {},
    onQuestionGroupClick: (Long) -> Unit = {},
    onCompleteClick: () -> Unit = {},
) {
    (state.auditState as? AuditState.Error)?.let { ErrorDialog(it.error, onBackClick) }

    // Saved so the open dialog survives configuration changes.
    var showPhotoDialog by rememberSaveable { mutableStateOf(false) }
    if (showPhotoDialog) {
        // Each button hides the dialog before starting its action, so the dialog is gone when the
        // camera or picker returns.
        Dialog(
            { showPhotoDialog = false },
            {
                SecondaryButton(onClick = {
                    showPhotoDialog = false
                    onTakePhotoClick.invoke()
                }) { Text("Take photo") }
            },
            {
                SecondaryButton(onClick = {
                    showPhotoDialog = false
                    onChoosePhotoClick.invoke()
                }) { Text("Choose photo") }
            },
            { Text("Add photo") },
            { Text("Take a new photo or choose one from the gallery") },
        )
    }

    // The `MutableState` object is kept, not just the delegate, so it can be handed to
    // `AuditViewContent` and both composables read and write the same flag.
    val showGalleryState = rememberSaveable { mutableStateOf(false) }
    var showGallery by showGalleryState
    if (showGallery) {
        // This is null unless the audit has loaded successfully.
        val photos = (state.auditState as? AuditState.Success)?.audit?.photos

        // When no audit is loaded, the flag stays true but the scaffold is drawn. The gallery then
        // appears as soon as a `Success` state arrives.
        if (photos != null) {
            // Intercepts system back so it closes the gallery instead of leaving the screen.
            BackHandler { showGallery = false }
            Gallery(
                photoUris = photos.map { it.localUri },
                onCloseClick = { showGallery = false },
                onDeletePhoto = { onDeletePhoto(photos[it]) },
            )
            // Returning skips the `Scaffold`, so the gallery replaces the whole screen. An error
            // dialog composed above would still show.
            return
        }
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        // The chevron drawable is rotated 180 degrees to serve as the back arrow.
                        Icon(
                            painter = painterResource(R.drawable.ic_chevron),
                            contentDescription = "Back",
                            modifier = Modifier.rotate(180f),
                        )
                    }
                },
                title = {
                    when (val auditState = state.auditState) {
                        is AuditState.Error ->
                            Text(
                                text = "Error!",
                                textAlign = TextAlign.Center,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )

                        is AuditState.Success ->
                            Text(
                                text =
                                    stringResource(
                                        R.string.score_min_max,
                                        auditState.audit.score,
                                        auditState.audit.maxScore,
                                    ),
                                textAlign = TextAlign.Center,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )

                        else -> Unit
                    }
                },
                actions = {
                    IconButton(onClick = { showPhotoDialog = true }) {
                        Icon(
                            contentDescription = "Choose image",
                            painter = painterResource(R.drawable.ic_camera),
                        )
                    }
                },
                colors =
                    TopAppBarDefaults.centerAlignedTopAppBarColors(
                        actionIconContentColor = GenuineDiningTheme.colors.white,
                    ),
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { innerPadding ->
        AuditViewContent(innerPadding, state, onGoodCommentsClick, onBadCommentsClick, showGalleryState, onQuestionGroupClick, onCompleteClick)
    }
}

/**
 * Square tile for one question group. It shows the score earned, the maximum score of the answered
 * questions, and either a check mark or the count of mandatory questions still open.
 */
@Composable
internal fun QuestionGroupCell(
    questionGroupToRender: QuestionGroup,
    answers: List<Answer>,
    onQuestionGroupClick: () -> Unit,
) {
    // A null answer score counts as zero. For example, scores 3, null and 2 give 5.
    val score = remember(answers) { answers.sumOf { it.score ?: 0 } }
    // The maximum is summed only over answered questions, not over every question in the group.
    val maxScore = remember(answers) { answers.sumOf { it.question.maxScore } }

    // Mandatory questions of the group that have no answer yet
    val remainingQuestions =
        remember(questionGroupToRender, answers) {
            // Example: a group with 5 non-optional questions whose answers cover 3 non-optional
            // questions gives 2. Answers to optional questions never change this count.
            questionGroupToRender.questions.count { !it.optional } - answers.count { !it.question.optional }
        }

    // `clip` comes before `background` so the fill gets rounded corners. `clickable` comes before
    // `padding` so the whole tile responds to taps.
    Column(
        modifier =
            Modifier
                .aspectRatio(1f)
                .clip(RoundedCornerShape(Margin.MEDIUM))
                .background(GenuineDiningTheme.colors.lightShade)
                .clickable { onQuestionGroupClick.invoke() }
                .padding(Margin.MEDIUM),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TextMarqueeWithFadeEdge(questionGroupToRender.name, GenuineDiningTheme.typography.headline)

        Text(
            text =
                buildAnnotatedString {
                    withStyle(GenuineDiningTheme.typography.sectionScore.toSpanStyle()) {
                        // Only the score takes the larger section-score span. With 7 of 10 the
                        // text reads "7/ 10".
                        append(score.toString())
                    }
                    append("/ $maxScore")
                },
            color = GenuineDiningTheme.colors.primary,
            textAlign = TextAlign.Center,
            style = GenuineDiningTheme.typography.callout,
        )

        HorizontalDivider(color = GenuineDiningTheme.colors.white)

        // Zero remaining questions swaps the counter text for a check badge.
        if (remainingQuestions == 0) {
            Icon(
                painter = painterResource(R.drawable.ic_check),
                contentDescription = null,
                modifier =
                    Modifier
                        .background(GenuineDiningTheme.colors.white, CircleShape)
                        .size(22.dp)
                        .padding(Margin.X_SMALL),
                tint = GenuineDiningTheme.colors.primary,
            )
        } else {
            // `count` picks the plural form, and the same number is passed again as the format
            // argument.
            Text(
                text =
                    pluralStringResource(
                        id = R.plurals.x_questions_left,
                        count = remainingQuestions,
                        remainingQuestions,
                    ),
                color = GenuineDiningTheme.colors.primary,
                textAlign = TextAlign.Center,
                style = GenuineDiningTheme.typography.footnoteBold,
            )
        }
    }
}

/**
 * One list row with a leading badge, a weighted title and optional trailing content.
 * `showTrailingContent` defaults to `navigable`, so non-navigable rows hide the chevron unless
 * told otherwise.
 */
@Composable
internal fun AuditItemRow(
    title: String,
    onItemClick: () -> Unit,
    completed: Boolean = false,
    navigable: Boolean = true,
    showTrailingContent: Boolean = navigable,
    trailingContent: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_chevron),
            contentDescription = null,
        )
    },
    leading: @Composable () -> Unit = {
        Box(
            modifier =
                Modifier
                    .background(
                        if (completed) GenuineDiningTheme.colors.primary else GenuineDiningTheme.colors.white,
                        CircleShape,
                    )
                    .border(1.dp, GenuineDiningTheme.colors.primary, CircleShape)
                    .size(22.dp),
        ) {
            // The default badge is a primary-bordered circle. It is filled and shows a white check
            // only when `completed` is true.
            if (completed) {
                Icon(
                    painter = painterResource(R.drawable.ic_check),
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.Center),
                    tint = GenuineDiningTheme.colors.white,
                )
            }
        }
    },
) {
    // When `navigable` is false the row ignores taps and `onItemClick` is never called.
    Row(
        modifier = Modifier.clickable(enabled = navigable) { onItemClick() },
        horizontalArrangement = Arrangement.spacedBy(Margin.SMALL),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading()

        // `weight(1f)` lets the title take the leftover width and pushes the trailing content to
        // the row's end.
        Text(text = title, modifier = Modifier.weight(1f), style = GenuineDiningTheme.typography.headline)

        if (showTrailingContent) {
            trailingContent()
        }
    }
}

@Preview
@Composable
private fun Preview() {
    // This preview renders only the theme, with no content inside it.
    GenuineDiningTheme { }
}

/**
 * Serializable value holding a venue id and a schedule id, where the schedule id may be null.
 */
@Serializable
data class Audit(val venueId: Long, val scheduleId: Long?)
