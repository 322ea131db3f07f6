/*
 * CaptureSessionNode keeps five untyped slots and a kind number, and each constructor fills the
 * slots in the layout that a particular group of methods later casts them back to. The capture
 * constructor wires a capture node and a processing node together through shared edges, and
 * releaseOutputs later closes what it opened. The batching layout feeds enqueue, processBatches
 * and reportError, which share one channel and one buffer. The paging layout makes the instance
 * its own continuation, so then() collects results across pages. A method called on an instance
 * built with a different layout fails at its first cast.
 */
package app.camera.pipeline

import android.content.SharedPreferences
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.text.TextUtils
import android.util.Log
import android.util.Size
import backends.BackendRegistry
import batching.BatchCallback
import buffers.BatchBuffer
import callbacks.ReaderListener
import cameracore.CameraInputInfo
import cameracore.CaptureCallbackAdapter
import cameracore.DynamicRange
import cameracore.ImageReaderFactory
import cameracore.ImmediateSurface
import cameracore.JpegEncoder
import cameracore.MetadataImageReader
import cameracore.SafeCloseReader
import cameracore.WorkScheduler
import cameraimpl.CameraInternal
import cameraimpl.CaptureCallback
import cameraimpl.DeferrableSurface
import cameraimpl.ImageCaptureConfig
import cameraimpl.ImageInputConfig
import cameraimpl.ImageReaderProxy
import cameraimpl.OutputConfig
import cameraimpl.UseCaseConfig
import capture.CaptureNode
import capture.NoMetadataReader
import captureconfig.OptionUnpacker
import channelfactory.Channels
import channels.ChannelFailure
import channels.ChannelResults
import channels.EventChannel
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuthRegistrar
import com.google.firebase.firestore.z0_2
import com.google.firebase.storage.g0_2
import components.ComponentContainer
import components.ComponentFactory
import components.Qualified
import dualsurface.DualOutConfig
import dualsurface.DualProcessor
import dualsurface.LinkCallback
import eventstore.EventStore
import executors.CameraExecutors
import factories.InstanceFactory
import futures.Futures
import guards.Guard
import handlers.UndeliveredHandler
import inject.ValueProvider
import layoutnodes.NodeEnvironment
import layoutnodes.NodeInput
import layoutnodes.NodeState
import logging.Logger
import nodeconfig.NodeSpec
import nodeconfig.NodeStyle
import nodeconfig.Rule
import nodes.BatchHandler
import nodes.NodeModifier
import nodes.QueuedEvent
import processing.CaptureInput
import processing.CaptureNodeConsumer
import processing.CaptureOutput
import processing.ProcessingConsumer
import processing.ProcessingNode
import processing.ReaderCloser
import providers.LazyProvider
import resultsteps.ResultStep
import scheduling.DefaultScheduler
import state.MutableStateFactory
import steps.ProcessingStep
import support.NodeOwner
import support.Threads
import surfaceprocessing.Edge
import surfaceprocessing.OutputLinkFunction
import surfaceprocessing.SurfaceEdge
import usecase.IoConfig
import usecase.TargetConfig
import util.Checks
import java.util.ArrayDeque
import java.util.Objects
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledThreadPoolExecutor

/**
 * Each secondary constructor passes a fixed kind to this primary constructor, and the general one
 * passes its own. In this class only toString reads kind, and only kind 13 changes its output.
 */
class CaptureSessionNode(@JvmField val kind: Int) :
    Continuation<com.google.firebase.storage.h_2, Task<Void>>, ComponentFactory, LazyProvider {
    // Role-specific values; their meaning depends on [kind].
    @JvmField
    var firstValue: Any? = null
    @JvmField
    var secondValue: Any? = null
    @JvmField
    var thirdValue: Any? = null
    @JvmField
    var fourthValue: Any? = null
    @JvmField
    var fifthValue: Any? = null

    /**
     * Kind 8 stores the values that createNodeState later reads back; the modifier is the only one
     * of the five that may be null.
     */
    constructor(
        owner: NodeOwner,
        spec: NodeSpec,
        modifier: NodeModifier?,
        environment: NodeEnvironment,
        style: NodeStyle,
    ) : this(8) {
        firstValue = owner
        secondValue = spec
        thirdValue = modifier
        fourthValue = environment
        fifthValue = style
    }

    /**
     * Kind 2 is the paging layout for then(). items and prefixes are the lists that grow with
     * every page, the executor runs each follow-up continuation, and the completion source is
     * completed once, either with the gathered lists or with the first failure.
     */
    constructor(
        storageReference: com.google.firebase.storage.p_2,
        items: ArrayList<Any?>,
        prefixes: ArrayList<Any?>,
        executor: Executor,
        completionSource: TaskCompletionSource<com.google.firebase.storage.h_2>,
    ) : this(2) {
        fifthValue = storageReference
        firstValue = items
        secondValue = prefixes
        thirdValue = executor
        fourthValue = completionSource
    }

    /**
     * Slot order is firstValue, secondValue, thirdValue, fourthValue, then fifthValue.
     */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, fifth: Any?, kind: Int) : this(kind) {
        firstValue = first
        secondValue = second
        thirdValue = third
        fourthValue = fourth
        fifthValue = fifth
    }

    /**
     * Kind 6 is the layout that fromSettings fills. The deque in the fourth slot is also the lock
     * object there, so it is created before the other slots are set.
     */
    constructor(preferences: SharedPreferences, executor: ScheduledThreadPoolExecutor) : this(6) {
        fourthValue = ArrayDeque<String>()
        firstValue = preferences
        // The preferences key under which fromSettings looks for the joined queue string.
        secondValue = "topic_operation_queue"
        // The separator that fromSettings both tests for and passes to split as a regular
        // expression; a comma has no special meaning as a regex.
        thirdValue = ","
        fifthValue = executor
    }

    /**
     * Kind 9 is the batching layout. The channel in the fourth slot is what enqueue sends into and
     * what processBatches and reportError drain, and the BatchBuffer in the fifth slot is shared
     * by those last two.
     */
    constructor(onUndelivered: BatchCallback, handler: BatchHandler) : this(9) {
        firstValue = onUndelivered
        secondValue = handler
        thirdValue = MutableStateFactory.create(false)
        // The UndeliveredHandler gets a reference to this node, so this call runs after the first
        // two slots are already set.
        fourthValue = Channels.create(Int.MAX_VALUE, null, UndeliveredHandler(this, 10), 2)
        fifthValue = BatchBuffer()
    }

    /**
     * Kind 7 puts the processor in the first slot and the two cameras in the second and third; the
     * cameras may be null.
     */
    constructor(primaryCamera: CameraInternal?, secondaryCamera: CameraInternal?, processor: DualProcessor?) : this(7) {
        secondValue = primaryCamera
        thirdValue = secondaryCamera
        firstValue = processor
    }

    /**
     * Kind 3 builds the capture pipeline. Afterwards thirdValue holds the CaptureNode and
     * fifthValue holds the CaptureInput, and releaseOutputs depends on both.
     */
    constructor(
        config: ImageCaptureConfig,
        size: Size,
        characteristics: CameraCharacteristics,
        withoutMetadata: Boolean,
    ) : this(3) {
        // Construction is confined to the main thread, and so is every listener registered below,
        // which runs on the main-thread executor.
        Threads.checkMainThread()
        firstValue = config

        // A config without an unpacker never gets past this check: the missing-option error is
        // raised and named with the target name, or with the config's toString when no name is
        // set.
        val unpacker = config.retrieveOption(UseCaseConfig.OPTION_CAPTURE_CONFIG_UNPACKER, null) as OptionUnpacker?
        if (unpacker == null) {
            Guard.throwMissingOption(
                config.retrieveOption(TargetConfig.OPTION_TARGET_NAME, config.toString()) as String,
                "Implementation is missing option unpacker for "
            )
            throw NullPointerException()
        }
        // Unpack inputs from the CaptureConfig's options
        val builder = g0_2()
        unpacker.unpack(config, builder)
        // The result that is built from the unpacked config is kept in the second slot; nothing
        // else in this class reads it.
        secondValue = builder.f()

        val captureNode = CaptureNode()
        // A fresh CaptureNode starts with no current request and no no-metadata reader. Only the
        // no-metadata branch below sets the reader.
        captureNode.currentRequest = null
        captureNode.noMetadataReader = null
        thirdValue = captureNode

        // If no IO executor option is set, the shared camera IO executor is used, and
        // requireNonNull rejects an explicit null.
        val executor = config.retrieveOption(IoConfig.OPTION_IO_EXECUTOR, CameraExecutors.ioExecutor()) as Executor?
        Objects.requireNonNull(executor)
        val processingNode = ProcessingNode(executor, characteristics)
        fourthValue = processingNode

        val surfaceFormats = ArrayList<Int>()
        // A non-zero output format option asks for two surfaces, RAW_SENSOR and JPEG. Otherwise
        // there is one surface: the buffer format if set, else the input format when it is JPEG_R or
        // RAW_SENSOR, else JPEG.
        if ((config.retrieveOption(ImageInputConfig.OPTION_OUTPUT_FORMAT, 0) as Int) != 0) {
            surfaceFormats.add(ImageFormat.RAW_SENSOR)
            surfaceFormats.add(ImageFormat.JPEG)
        } else {
            val bufferFormat = config.retrieveOption(ImageCaptureConfig.OPTION_BUFFER_FORMAT, null) as Int?
            val format: Int
            if (bufferFormat != null) {
                format = bufferFormat
            } else {
                val requestedFormat = config.retrieveOption(ImageInputConfig.OPTION_INPUT_FORMAT, null) as Int?
                format = if (requestedFormat == ImageFormat.JPEG_R) {
                    ImageFormat.JPEG_R
                } else if (requestedFormat == ImageFormat.RAW_SENSOR) {
                    ImageFormat.RAW_SENSOR
                } else {
                    ImageFormat.JPEG
                }
            }
            // For example, with no output-format option, no buffer format and an input format of
            // JPEG_R, surfaceFormats is [JPEG_R]. With an input format of YUV_420_888 it is
            // [JPEG].
            surfaceFormats.add(format)
        }

        // inputFormat is kept apart from surfaceFormats. It sizes the reader in every branch
        // except the two-surface one and is used as the format of every ImmediateSurface.
        val inputFormat = config.getInputFormat()

        // A config that supplies its own reader proxy provider is rejected before any reader or
        // edge is created.
        if (config.retrieveOption(ImageCaptureConfig.OPTION_READER_PROXY_PROVIDER, null) != null) {
            Guard.throwUnsupported()
            throw NullPointerException()
        }

        val requestEdge = Edge()
        val errorEdge = Edge()
        val captureInput = CaptureInput(size, inputFormat, surfaceFormats, withoutMetadata, requestEdge, errorEdge)
        fifthValue = captureInput

        // This holds for a freshly created node. The check enforces that the input edge and the
        // reader are wired only once.
        Checks.checkState(
            "CaptureNode does not support recreation yet.",
            captureNode.inputEdge == null && captureNode.safeCloseReader == null
        )
        captureNode.inputEdge = captureInput

        val captureCallback = CaptureCallbackAdapter(captureNode, 1)

        // This is true only in the branch that added both RAW_SENSOR and JPEG.
        val hasSecondarySurface = surfaceFormats.size > 1
        val reader: ImageReaderProxy
        val secondaryReader: MetadataImageReader?
        val primaryCallback: CaptureCallback
        val secondaryCallback: CaptureCallback?
        val requestConsumer: CaptureNodeConsumer
        // On the metadata path each MetadataImageReader's camera callback is combined with the
        // node's adapter, so both see every capture result. Every reader here holds up to 4
        // images.
        if (!withoutMetadata) {
            val metadataReader: MetadataImageReader
            if (hasSecondarySurface) {
                // JPEG on the primary surface, RAW on the secondary one.
                metadataReader = MetadataImageReader(size.width, size.height, ImageFormat.JPEG, 4)
                reader = metadataReader
                primaryCallback = Checks.combineCallbacks(captureCallback, metadataReader.cameraCaptureCallback)
                val rawReader = MetadataImageReader(size.width, size.height, ImageFormat.RAW_SENSOR, 4)
                secondaryReader = rawReader
                secondaryCallback = Checks.combineCallbacks(captureCallback, rawReader.cameraCaptureCallback)
            } else {
                // With a single surface the reader uses inputFormat, not the format chosen in
                // surfaceFormats.
                metadataReader = MetadataImageReader(size.width, size.height, inputFormat, 4)
                reader = metadataReader
                primaryCallback = Checks.combineCallbacks(captureCallback, metadataReader.cameraCaptureCallback)
                secondaryCallback = null
                secondaryReader = null
            }
            requestConsumer = CaptureNodeConsumer(captureNode, 0)
        } else {
            // Without metadata, a plain reader handle is wrapped and also stored on the node, the
            // consumer is created in mode 1 instead of 0, and only the adapter callback is
            // attached.
            val handle = ImageReaderFactory.create(size.width, size.height, inputFormat, 4)
            reader = NoMetadataReader(handle)
            captureNode.noMetadataReader = reader
            requestConsumer = CaptureNodeConsumer(captureNode, 1)
            secondaryCallback = null
            secondaryReader = null
            primaryCallback = captureCallback
        }

        captureInput.cameraCaptureCallback = primaryCallback
        // The secondary callback is set only when two surfaces exist, so the single-surface input
        // never gets one.
        if (hasSecondarySurface && secondaryCallback != null) {
            captureInput.secondaryCaptureCallback = secondaryCallback
        }

        val surface = reader.surface
        Objects.requireNonNull(surface)
        // The surface may be set only once per input, matching the one-time check above.
        Checks.checkState("The surface is already set.", captureInput.surface == null)
        captureInput.surface = ImmediateSurface(surface, size, inputFormat)
        captureNode.safeCloseReader = SafeCloseReader(reader)
        // The reader must be wrapped in SafeCloseReader before listening starts, because
        // releaseOutputs closes it through that wrapper.
        reader.setOnImageAvailableListener(ReaderListener(captureNode, 15), CameraExecutors.mainThreadExecutor())

        // The secondary RAW reader is wired the same way as the primary, and releaseOutputs closes
        // it through secondaryCloseReader.
        if (hasSecondarySurface && secondaryReader != null) {
            val secondarySurface = secondaryReader.surface
            Checks.checkState("The secondary surface is already set.", captureInput.secondarySurface == null)
            captureInput.secondarySurface = ImmediateSurface(secondarySurface, size, inputFormat)
            captureNode.secondaryCloseReader = SafeCloseReader(secondaryReader)
            secondaryReader.setOnImageAvailableListener(ReaderListener(captureNode, 15), CameraExecutors.mainThreadExecutor())
        }

        // Requests that arrive on the input go to the capture node through the consumer chosen
        // above, and errors go to a mode-2 consumer.
        requestEdge.listener = requestConsumer
        errorEdge.listener = CaptureNodeConsumer(captureNode, 2)

        // Connect the capture node's output to the processing node.
        val processingRequestEdge = Edge()
        val processingErrorEdge = Edge()
        val captureOutput = CaptureOutput(processingRequestEdge, processingErrorEdge, inputFormat, surfaceFormats)
        // The same CaptureOutput object is both the capture node's output and the processing
        // node's input, so the processing consumers see exactly what the capture node emits.
        captureNode.outputEdge = captureOutput
        processingNode.inputEdge = captureOutput
        processingRequestEdge.listener = ProcessingConsumer(processingNode, 0)
        processingErrorEdge.listener = ProcessingConsumer(processingNode, 1)

        // Each processing stage is set here after the node is created. The quirks are read from
        // the processing node, whose constructor was given the camera characteristics.
        processingNode.inputToPacket = ProcessingStep(12)
        val quirks = processingNode.quirks
        processingNode.imageToJpegBytes = JpegEncoder(quirks)
        processingNode.jpegBytesToCroppedBitmap = z0_2(11)
        processingNode.jpegBytesToDisk = ProcessingStep(10)
        processingNode.jpegBytesToImage = ProcessingStep(11)
        processingNode.bitmapToJpegBytes = z0_2(12)
        processingNode.jpegImageToResult = ResultStep(10)
        // imageToBitmap is assigned only for input format YUV_420_888 or when the JPEG metadata quirk is
        // present; otherwise it keeps its previous value.
        if (inputFormat == ImageFormat.YUV_420_888 || processingNode.hasJpegMetadataQuirk) {
            processingNode.imageToBitmap = ResultStep(11)
        }
    }

    /**
     * It needs all five slots to hold non-null Ints, and it builds the result before validating
     * it. For example, audioSource -1 and channelCount 0 give the message " audioSource
     * channelCount"; that message is passed to the call below and null is returned.
     */
    fun buildSettings(): AudioSettings? {
        var str = ""
        val audioSource = this.firstValue as Int
        val captureSampleRate = this.secondValue as Int
        val encodeSampleRate = this.thirdValue as Int
        val channelCount = this.fourthValue as Int
        val audioFormat = this.fifthValue as Int

        val retVal = AudioSettings(audioSource, captureSampleRate, encodeSampleRate, channelCount, audioFormat)

        if (audioSource == -1) {
            str = " audioSource"
        }
        if (captureSampleRate <= 0) {
            str += " captureSampleRate"
        }
        if (encodeSampleRate <= 0) {
            str += " encodeSampleRate"
        }
        if (channelCount <= 0) {
            str += " channelCount"
        }
        if (audioFormat == -1) {
            str += " audioFormat"
        }
        if (str.isEmpty()) {
            return retVal
        }
        com.google.android.recaptcha.internal.a_2.x("Required settings missing or non-positive:$str")
        return null
    }

    fun buildOutputConfig(): OutputConfig? {
        // The names are collected in surface, sharedSurfaces, mirrorMode, surfaceGroupId,
        // dynamicRange order, which differs from slot order. For example, only a null fifth slot
        // gives " dynamicRange".
        var str = if (this.thirdValue == null) " surface" else ""
        if (this.fourthValue == null) {
            str += " sharedSurfaces"
        }
        if (this.firstValue == null) {
            str += " mirrorMode"
        }
        if (this.secondValue == null) {
            str += " surfaceGroupId"
        }
        if (this.fifthValue == null) {
            str += " dynamicRange"
        }
        if (str.isEmpty()) {
            // The casts run only after every slot has passed the null check, so they fail only
            // when a slot holds the wrong type.
            return OutputConfig(
                this.thirdValue as DeferrableSurface,
                this.fourthValue as List<DeferrableSurface>,
                this.firstValue as Int,
                this.secondValue as Int,
                this.fifthValue as DynamicRange
            )
        }
        com.google.android.recaptcha.internal.a_2.z("Missing required properties:$str")
        return null
    }

    /**
     * The five Qualified slots are passed in slot order.
     */
    override fun create(container: ComponentContainer): Any? {
        // Each slot must hold a Qualified. A wrong type fails at its cast before the registrar is
        // called.
        return FirebaseAuthRegistrar.`_lambda$getComponents$0`(
            firstValue as Qualified,
            secondValue as Qualified,
            thirdValue as Qualified,
            fourthValue as Qualified,
            fifthValue as Qualified,
            container
        )
    }

    /**
     * Main thread only, on the kind-3 layout. Each surface is closed first, and its reader is
     * closed only when that surface's termination future completes, on the main thread. A missing
     * primary surface throws at the non-null assertion.
     */
    fun releaseOutputs() {
        Threads.checkMainThread()
        val captureNode = thirdValue as CaptureNode
        val input = captureNode.inputEdge as CaptureInput
        val reader = captureNode.safeCloseReader as SafeCloseReader
        val secondaryReader = captureNode.secondaryCloseReader as SafeCloseReader?

        val surface = input.surface!!
        surface.close()
        Futures.nonCancellationPropagating(surface.terminationFuture)
            .addListener(ReaderCloser(reader, 0), CameraExecutors.mainThreadExecutor())

        // A postview surface is never created in this class. If one is set, its closer gets no
        // reader.
        val postviewSurface = input.postviewSurface
        if (postviewSurface != null) {
            postviewSurface.close()
            Futures.nonCancellationPropagating(input.postviewSurface!!.terminationFuture)
                .addListener(ReaderCloser(null, 1), CameraExecutors.mainThreadExecutor())
        }

        // The secondary surface is closed only when the input reports more than one output format,
        // which matches the two-surface case built in the constructor.
        if (input.outputFormats.size > 1) {
            val secondarySurface = input.secondarySurface
            if (secondarySurface != null) {
                secondarySurface.close()
                Futures.nonCancellationPropagating(input.secondarySurface!!.terminationFuture)
                    .addListener(ReaderCloser(secondaryReader, 2), CameraExecutors.mainThreadExecutor())
            }
        }
    }

    /**
     * Reads the kind-8 layout. The isDefaultRule flag comes from looking up the spec's key in the
     * environment's rule source, while the slot is taken directly from the spec.
     */
    fun createNodeState(input: NodeInput, firstMap: Map<*, *>, secondMap: Map<*, *>): NodeState {
        val owner = this.firstValue as NodeOwner
        val spec = this.secondValue as NodeSpec
        val slot = spec.slot
        val modifier = this.thirdValue as NodeModifier?
        val style = this.fifthValue as NodeStyle
        val environment = this.fourthValue as NodeEnvironment
        val rule = environment.ruleSource.ruleFor(spec.key)
        val isDefaultRule = Rule.isDefault(rule)
        return NodeState(input, owner, slot, firstMap, secondMap, modifier, style, isDefaultRule)
    }

    /**
     * Everything is built from the arguments rather than the slots, and this instance is passed on
     * to LinkCallback. A camera is passed for a side only when that side's edge has a camera
     * transform, and the output format comes from the primary config.
     */
    fun linkOutputEdge(
        primaryCamera: CameraInternal?,
        secondaryCamera: CameraInternal?,
        primaryEdge: SurfaceEdge,
        secondaryEdge: SurfaceEdge,
        entry: Map.Entry<DualOutConfig, SurfaceEdge>,
    ) {
        val value = entry.value
        Logger.debug("DualSurfaceProcessorNode", "     -> outputEdge = $value")
        val primaryResolution = primaryEdge.streamSpec.resolution
        val primaryCropRect = entry.key.primary.cropRect
        val primaryCameraInfo = if (primaryEdge.hasCameraTransform) primaryCamera else null
        val primaryRotation = entry.key.primary.rotationDegrees
        val primaryMirroring = entry.key.primary.mirroring
        val primaryInput = CameraInputInfo(primaryResolution, primaryCropRect, primaryCameraInfo, primaryRotation, primaryMirroring)

        val secondaryResolution = secondaryEdge.streamSpec.resolution
        val secondaryCropRect = entry.key.secondary.cropRect
        val secondaryCameraInfo = if (secondaryEdge.hasCameraTransform) secondaryCamera else null
        val secondaryRotation = entry.key.secondary.rotationDegrees
        val secondaryMirroring = entry.key.secondary.mirroring
        val secondaryInput =
            CameraInputInfo(secondaryResolution, secondaryCropRect, secondaryCameraInfo, secondaryRotation, secondaryMirroring)

        val format = entry.key.primary.format
        Threads.checkMainThread()
        // The edge must be open and not yet linked.
        value.checkNotClosed()
        Checks.checkState("Consumer can only be linked once.", !value.hasConsumer)

        // Links between input effect node and surface output edges.
        value.hasConsumer = true
        val settableSurface = value.settableSurface
        // Once the settable surface's future resolves, OutputLinkFunction runs on the main thread,
        // and LinkCallback receives the outcome there too.
        Futures.addCallback(
            Futures.transformAsync(
                settableSurface.surfaceFuture(),
                OutputLinkFunction(value, settableSurface, format, primaryInput, secondaryInput),
                CameraExecutors.mainThreadExecutor()
            ),
            LinkCallback(0, this, value),
            CameraExecutors.mainThreadExecutor()
        )
    }

    override fun get(): Any? {
        // Each provider is resolved in slot order, so their get() calls run in that order. The
        // third slot is an InstanceFactory, not a ValueProvider.
        val executor = (firstValue as ValueProvider).get() as Executor
        val backendRegistry = (secondValue as ValueProvider).get() as BackendRegistry
        val workScheduler = (thirdValue as InstanceFactory).get() as WorkScheduler
        val eventStore = (fourthValue as ValueProvider).get() as EventStore
        val guardStore = (fifthValue as ValueProvider).get() as EventStore
        return DefaultScheduler(executor, backendRegistry, workScheduler, eventStore, guardStore)
    }

    // Closes the channel and hands every element still buffered or queued to the callback.
    fun reportError(cause: Throwable) {
        val buffer = this.fifthValue as BatchBuffer
        val channel = this.fourthValue as EventChannel
        // Draining happens only when closeOrCancel returns true.
        if (channel.closeOrCancel(false, cause)) {
            var next = channel.tryReceive()
            while (next !is ChannelFailure) {
                ChannelResults.requireValue(next)
                buffer.addLast(next)
                next = channel.tryReceive()
            }
            if (!buffer.isEmpty()) {
                (this.firstValue as (List<Any?>) -> Any?).invoke(ArrayList(buffer))
                buffer.clear()
            }
        }
    }

    fun enqueue(event: QueuedEvent): Boolean {
        // trySend does not suspend, and the result is false only when trySend reports a
        // ChannelFailure.
        return (this.fourthValue as EventChannel).trySend(event) !is ChannelFailure
    }

    /**
     * The returned Task always succeeds with null; the real outcome goes to the completion source.
     * For example, with three pages, pages one and two carry a token and chain another call, and
     * page three has no token, so the lists gathered from all three pages complete the source.
     */
    override fun then(task: Task<com.google.firebase.storage.h_2>): Task<Void> {
        val completionSource = fourthValue as TaskCompletionSource<com.google.firebase.storage.h_2>
        val prefixes = secondValue as ArrayList<Any?>
        val items = firstValue as ArrayList<Any?>
        if (task.isSuccessful) {
            val result = task.result
            // result.a is appended to items and result.b to prefixes, so the lists grow across
            // every page handled by this same instance.
            items.addAll(result.a)
            prefixes.addAll(result.b)
            val pageToken = result.c
            if (pageToken != null) {
                // Request the next page and continue with this same instance.
                (fifthValue as com.google.firebase.storage.p_2).c(null, pageToken)
                    .continueWithTask(thirdValue as Executor, this)
            } else {
                completionSource.setResult(com.google.firebase.storage.h_2(items, prefixes, null))
            }
        } else {
            // The first failed page completes the source with that page's exception, and items
            // gathered from earlier pages are not delivered.
            completionSource.setException(task.exception!!)
        }
        return Tasks.forResult<Void>(null)
    }

    override fun toString(): String {
        // Kind 13 can only come from the general constructor. It prints the five slots under the
        // labels shown.
        return when (this.kind) {
            13 -> "RemoteEvent{snapshotVersion=" + this.firstValue + ", targetChanges=" + this.secondValue + ", targetMismatches=" + this.thirdValue + ", documentUpdates=" + this.fourthValue + ", resolvedLimboDocuments=" + this.fifthValue + "}"
            else -> super.toString()
        }
    }

    companion object {
        @JvmField
        var sharedCount: Int = 0

        // Receives elements, drains whatever else is queued and passes the buffer to the handler;
        // waits for new elements once the handler leaves the buffer size unchanged.
        @JvmStatic
        suspend fun processBatches(node: CaptureSessionNode) {
            // Requires the kind-9 layout.
            val channel = node.fourthValue as EventChannel
            val buffer = node.fifthValue as BatchBuffer
            try {
                while (true) {
                    // The receive call suspends until one element arrives. The drain that follows
                    // then adds whatever else is already queued, without waiting.
                    buffer.addLast(channel.receive())
                    while (!buffer.isEmpty()) {
                        var next = channel.tryReceive()
                        while (next !is ChannelFailure) {
                            ChannelResults.requireValue(next)
                            buffer.addLast(next)
                            next = channel.tryReceive()
                        }
                        val countBeforeHandling = buffer.count
                        (node.secondValue as BatchHandler).invoke(buffer)
                        // For example, if the buffer holds 3 and the handler removes 2, the count
                        // changed, so the loop drains and calls the handler again. If the handler
                        // removes nothing, the loop breaks back to receive.
                        if (countBeforeHandling == buffer.count) {
                            break
                        }
                    }
                }
            } catch (e: Throwable) {
                node.reportError(e)
                throw e
            }
        }

        @JvmStatic
        fun fromSettings(
            sharedPreferences: SharedPreferences,
            scheduledThreadPoolExecutor: ScheduledThreadPoolExecutor,
        ): CaptureSessionNode {
            // The new queue starts with an empty deque. Filling it while holding the deque's lock
            // keeps other holders of that lock from seeing a half-loaded queue.
            val messageQueue = CaptureSessionNode(sharedPreferences, scheduledThreadPoolExecutor)
            synchronized(messageQueue.fourthValue as ArrayDeque<String>) {
                (messageQueue.fourthValue as ArrayDeque<String>).clear()
                val queueString = (messageQueue.firstValue as SharedPreferences)
                    .getString(messageQueue.secondValue as String, "")
                // A missing or empty string, or one without the separator, leaves the queue empty.
                // For example, a stored "topicA" with no comma loads nothing.
                if (TextUtils.isEmpty(queueString) || !queueString!!.contains(messageQueue.thirdValue as String)) {
                    return messageQueue
                }
                val topicsArray = queueString.split((messageQueue.thirdValue as String).toRegex())
                if (topicsArray.isEmpty()) {
                    Log.e(
                        "FirebaseMessaging",
                        "Corrupted queue. Please check the queue contents and item separator provided"
                    )
                }
                // Empty pieces are skipped. For example, "a,b,,c" splits into a, b, an empty piece
                // and c, and only a, b and c are queued.
                for (messageItem in topicsArray) {
                    if (!TextUtils.isEmpty(messageItem)) {
                        (messageQueue.fourthValue as ArrayDeque<String>).add(messageItem)
                    }
                }
            }
            return messageQueue
        }
    }
}
